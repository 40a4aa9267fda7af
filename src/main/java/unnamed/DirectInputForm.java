/*
 * Chat form that can carry an embedded text field below its content. The field is created lazily
 * once the settings turn on direct text input. Layout, width, height and painting all consult
 * hasDirectInput, which shrinks the content area to leave room for the field. Key handling does
 * one of three things: it toggles focus to a single View child, feeds keys to the field while
 * reporting typing state, or raises an event for the conversation's contact. Sending and typing
 * notices go through the messenger controller, and the form's user data is expected to be a
 * ChatSession.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatSession;

public final class DirectInputForm extends DetailScreen {
	private TextInput inputField;

	private final SoftKeyBar softKeys;

	private final com.ralnerex.messenger.Settings settings;

	private boolean typing;

	public DirectInputForm(final String title) {
		super(title,"","",null);
		this.childSpacing = 0;
		this.scrollEnabled = true;
		this.settings = com.ralnerex.messenger.MessengerController.getInstance2().getSettings();
		this.softKeys = com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager().getSoftKeys();
	}

	public final void layoutChildren() {
		super.layoutChildren();
		if(this.hasDirectInput()) {
			// The field sits 2 pixels below the content area, matching the 2 pixels that setHeight
			// reserves.
			this.inputField.setTop(this.height + 2);
		}
	}

	public final void setWidth(final int width) {
		super.setWidth(width);
		if(this.hasDirectInput()) {
			this.inputField.setWidth(width);
		}
	}

	/**
	 * The field's height plus a 2-pixel gap is taken from the content area; for example, a height
	 * of 100 with a 20-pixel field leaves 78 for the content.
	 */
	public final void setHeight(final int height) {
		if(this.hasDirectInput()) {
			super.setHeight(height - this.inputField.getHeight() - 2);
		}
		else {
			super.setHeight(height);
		}
	}

	public final void paint(final Graphics g) {
		super.paint(g);
		if(this.hasDirectInput()) {
			this.inputField.paint(g);
		}
	}

	/**
	 * Keys 1 and 6 toggle focus between the form and its only child when that child is a View.
	 * Other keys except 2 and 5 go to the text field, unless key 8 arrives while the center soft
	 * key holds action 23, in which case the text is sent. When the form itself has focus, key 8
	 * raises event 22 for the session's contact.
	 */
	public final boolean passKeyToParent(final int keyCode,final int key) {

		final Widget current = com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager().getFocusedItem();
		if((key == 1 || key == 6) &&
			this.getChildren().size() == 1 &&
			this.getChildren().firstElement() instanceof View) {
			if(current instanceof View) {
				com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager().setFocus(this);
			}
			else {
				com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager().setFocus((Widget)this.getChildren().firstElement());
			}
			return false;
		}
		else if(this.hasDirectInput() &&
				key != 2 &&
				key != 5 &&
				key != 1 &&
				key != 6) {
			if(key == 8 && 23 == this.softKeys.getCenterActionId(1)) {
				this.sendInput();
				return false;
			}

			boolean handled;
			// A key the field did not consume while text is present marks the user as typing; the
			// soft keys are refreshed after every key passed to the field.
			if(!(handled = this.inputField.passKeyToParent(keyCode,key)) &&
				!this.inputField.getText().equals("")) {
				this.setTyping(true);
			}
			com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager().updateSoftKeys();
			return handled;
		}
		else if(current == this) {
			switch(key) {
				case 8:
					final ChatSession chatinfo = (ChatSession)this.getUserData();
					com.ralnerex.messenger.MessengerController.getInstance2().getEventHandler().handleEvent(new UiEvent(com.ralnerex.messenger.MessengerController.getInstance2().getDisplayManager(),22,chatinfo.getContact()));
					return false;
				case 1:
				case 6:
					return true;
			}
		}
		else {
			return true;
		}
		return true;
	}

	/**
	 * The field is created and attached on the first call that finds the setting on; if the
	 * setting is later turned off, the field stays allocated but is skipped.
	 */
	private boolean hasDirectInput() {
		boolean found;
		if((found = this.settings.isDirectTextInput()) &&
			this.inputField == null) {
			(this.inputField = new TextInput("directInputTxt",com.ralnerex.messenger.MessengerController.getInstance2().getEventHandler())).setEmbedded(true);
			this.inputField.setParent(this);
		}
		return found;
	}

	public final TextInput getInputField() {
		return this.inputField;
	}

	public final boolean isTyping() {
		return this.typing;
	}

	public final boolean isInputEmpty() {
		return this.inputField == null ||
			   this.inputField.getText().trim().equals("");
	}

	/**
	 * Only a change of state is sent. Sessions reporting isDirty get the room notice; others get
	 * the contact notice, and only when a contact exists.
	 */
	public final void setTyping(final boolean typing) {
		if(typing == this.typing) {
			return;
		}
		this.typing = typing;
		final ChatSession chatinfo = (ChatSession)this.getUserData();
		if(chatinfo.isDirty()) {
			com.ralnerex.messenger.MessengerController.getInstance2().getChatScreen().sendRoomTyping(chatinfo,typing);
		}
		else if(chatinfo.getContact() != null) {
			com.ralnerex.messenger.MessengerController.getInstance2().getChatScreen().sendTyping(chatinfo.getContact(),typing);
		}
	}

	/**
	 * Reports whether any child widget is a Button.
	 */
	public final boolean hasChatLines() {
		final Vector widgets = this.getChildren();
		for(final Enumeration e = widgets.elements();e.hasMoreElements();) {
			if(e.nextElement() instanceof Button) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts event 23 with the field's text, so the field must already exist, meaning
	 * hasDirectInput has returned true.
	 */
	public final void sendInput() {
		com.ralnerex.messenger.MessengerController.getInstance2().getEventHandler().handleEvent(new UiEvent(this,23,this.inputField.getText()));
	}
}
