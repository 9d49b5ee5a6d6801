package app.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The message input of the chat screens (layout "conversation"). */
public class MessageEditText extends EditText {
    /**
     * The two-argument constructor lets the layout inflate this view from XML.
     */
    public MessageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
