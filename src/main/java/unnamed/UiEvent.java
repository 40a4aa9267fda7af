package unnamed;

/**
 * An event of the user interface: the widget it comes from (null for a
 * notification), its code, its data and an optional argument.
 */
public final class UiEvent {
	private final Widget source;
	private final int code;
	private final Object data;
	private final Object argument;

	public UiEvent(Widget source, int code, Object data) {
		this(source, code, data, null);
	}

	public UiEvent(Widget source, int code, Object data, Object argument) {
		this.source = source;
		this.code = code;
		this.data = data;
		this.argument = argument;
	}

	public final Widget getSource() {
		return this.source;
	}

	public final int getCode() {
		return this.code;
	}

	public final Object getData() {
		return this.data;
	}

	public final Object getArgument() {
		return this.argument;
	}
}
