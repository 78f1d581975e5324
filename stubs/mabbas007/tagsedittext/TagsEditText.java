/*
 * Stand-in for the TagsEditText library (mabbas007.tagsedittext), which no registry serves: an
 * EditText whose text is a list of tags separated by spaces or commas.
 */
package mabbas007.tagsedittext;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class TagsEditText extends EditText {

    public TagsEditText(Context context) {
        super(context);
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The tags typed so far, in order; empty when there are none. */
    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        for (String tag : getText().toString().split("[\\s,]+"))
            if (!tag.isEmpty())
                tags.add(tag);
        return tags;
    }

    public void setTags(String... tags) {
        setText(TextUtils.join(" ", tags));
    }
}
