/*
 * Shows an envelope's "body" extra as a view, trimmed of surrounding whitespace. The shorter
 * constructor passes 2 as the mode to setBody.
 */
package unnamed;

public final class MessageBodyItem extends View {

  public MessageBodyItem(Envelope paramEnvelope, Parent paramBaseItem) {
    this(paramEnvelope, paramBaseItem, 2);
  }

  public MessageBodyItem(Envelope paramEnvelope, Parent paramBaseItem, int paramInt) {
    super(paramEnvelope, paramBaseItem);
    String str = paramEnvelope.getExtra("body");
    // A missing or empty body reaches setBody as null.
    if (str != null) {
      str = str.trim();
    }
    setBody(str, paramInt);
  }
}
