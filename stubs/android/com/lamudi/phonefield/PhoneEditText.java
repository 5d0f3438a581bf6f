/*
 * Stand-in for the phone field library's PhoneEditText (com.lamudi.phonefield), which Maven
 * Central does not serve: a plain EditText, inflated from XML, whose number is read and checked by
 * libphonenumber against a default country. getPhoneNumber gives the E.164 form of a valid number,
 * and the text as typed otherwise.
 */
package com.lamudi.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneEditText extends EditText {

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private String defaultCountry;

    public PhoneEditText(Context context) {
        super(context);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDefaultCountry(String countryIso) {
        defaultCountry = countryIso == null ? null : countryIso.toUpperCase(Locale.ROOT);
    }

    public void setPhoneNumber(String phoneNumber) {
        setText(phoneNumber == null ? "" : phoneNumber);
    }

    public String getPhoneNumber() {
        Phonenumber.PhoneNumber number = parse();
        if (number != null && phoneNumberUtil.isValidNumber(number)) {
            return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return getText().toString().trim();
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && phoneNumberUtil.isValidNumber(number);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return phoneNumberUtil.parse(getText().toString(), defaultCountry);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
