/*
 * An EditText for digit-only phone entry that regroups the text into space-separated blocks of 4,
 * 3 and the rest as the user types, and colours it red or green depending on whether the digits
 * form a valid number. All three constructors run init(), which attaches the watcher and limits
 * input to digits on a single line. getPhoneNumber() returns the text with the grouping spaces
 * removed.
 */
package com.gallerex.touch.Technical;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.gallerex.touch.R;

public class PhoneNumberEdittext extends AppCompatEditText {

    public PhoneNumberEdittext(Context context) {
        super(context);
        init();
    }

    public PhoneNumberEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneNumberEdittext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        addTextChangedListener(textWatcher);
        setInputType(InputType.TYPE_CLASS_PHONE);
        setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        setSingleLine();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Validation uses the text with spaces stripped, so grouping never affects the colour;
          // e.g. "0912 345" is checked as "0912345", seven digits, which matches and turns green.
          String txt = getText().toString().replaceAll(" ","");
          if (!validatePhoneNumber(txt))
              setTextColor(PhoneNumberEdittext.this.getResources().getColor(R.color.red));
          else
              setTextColor(PhoneNumberEdittext.this.getResources().getColor(R.color.green_a));

          // setText re-enters this watcher; the check ends that loop because the reformatted text
          // already passes isFormattedPhone. The cursor is then moved to the end.
          if (!isFormattedPhone(s.toString())){
             String formatted = formatPhoneNumber(s.toString());
             setText(formatted);
             setSelection(formatted.length());
          }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Accepts an optional '+' with 2 to 4 digits, optional whitespace, then 6 to 15 digits; empty
     * input is invalid.
     */
    private boolean validatePhoneNumber(String number){
        if (!TextUtils.isEmpty(number)){
            if (number.matches("(\\+\\d{2,4})?\\s?(\\d{6,15})"))
                return true;
        }
        return false;
    }

    /**
     * Checks space positions only: a single part may hold at most 4 characters, two parts need
     * exactly 4 then at most 3, three or more need 4 then 3. E.g. "12345" fails and "1234 5"
     * passes.
     */
    private boolean isFormattedPhone(String s) {
        String[] parts = s.split(" ");
        if (parts == null || parts.length == 0)
            return true;

        if (parts.length == 1) {
            if (parts[0].length() > 4)
             return  false;
        } else if (parts.length == 2) {
                if (parts[0].length() != 4 || parts[1].length() > 3)
                 return  false;
        } else if (parts.length >= 3) {
                // three or more parts: only check that the first two spaces are in the correct positions
                    if (parts[0].length() != 4 || parts[1].length() != 3)
                      return  false;
        }
        return true;
    }

    private String formatPhoneNumber(String s) {
        String firstPart = "";
        String secondPart = "";
        String thirdPart = "";
        String sTemp = s.replaceAll(" ","");

        // Up to 4 digits are returned unspaced. Otherwise 4 digits and a space, then either the
        // remaining 1 to 3 digits, or 3 more digits and a space followed by the rest; e.g.
        // "09123456789" becomes "0912 345 6789" and "12345678" becomes "1234 567 8".
        if (sTemp.length() > 4) {
            firstPart = firstPart + sTemp.substring(0, 4);
            sTemp = sTemp.substring(4);
            firstPart = firstPart + " ";
            if (sTemp.length() > 3) {
                secondPart = secondPart + sTemp.substring(0, 3);
                sTemp = sTemp.substring(3);
                secondPart = secondPart + " ";
                if (sTemp.length() > 3) {
                    thirdPart = thirdPart + sTemp;
                } else
                    secondPart = secondPart + sTemp;
            } else
                firstPart = firstPart + sTemp;
        } else
            return sTemp;
        return firstPart + secondPart + thirdPart;
    }

    public String getPhoneNumber(){
        return getText().toString().trim().replaceAll(" ","");
    }

}
