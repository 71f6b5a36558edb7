// Stand-in for ChatKit: the message field with an attachment button before it and a send button after it; Send
// hands the typed text to the input listener and clears the field when the listener took it.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    protected ImageButton attachmentButton;
    protected EditText messageInput;
    protected ImageButton messageSendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attributes reach only LinearLayout here. ChatKit's MessageInput also reads its own
        // styling attributes from them, such as its icons and hint.
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER_VERTICAL);
        attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_menu_add);
        attachmentButton.setContentDescription("Attach");
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        addView(attachmentButton);
        messageInput = new EditText(context);
        messageInput.setHint("Enter a message");
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        messageSendButton = new ImageButton(context);
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        messageSendButton.setContentDescription("Send");
        messageSendButton.setOnClickListener(v -> {
            CharSequence input = messageInput.getText().toString().trim();
            if (input.length() > 0 && inputListener != null && inputListener.onSubmit(input)) {
                messageInput.setText("");
            }
        });
        addView(messageSendButton);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public ImageButton getButton() {
        return messageSendButton;
    }

    public EditText getInputEditText() {
        return messageInput;
    }
}
