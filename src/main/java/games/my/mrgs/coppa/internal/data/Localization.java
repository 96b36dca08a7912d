/*
 * Holds one language's page texts as eighteen immutable strings, built either from a JSON entry,
 * where each key is read with getString, or from a Parcel written by writeToParcel. The two Parcel
 * methods must read and write the fields in exactly the same order, because the parcel stores bare
 * strings without names. Only the language is lower-cased; every text is kept as it stands in the
 * entry.
 */
package games.my.mrgs.coppa.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The texts of the COPPA pages in one language, as one entry of coppa/mrgscoppa_langs.json:
 * {"language": "en", "birthday_title": ..., ...}. Every key is required; an entry that lacks one
 * throws and is left out by the caller.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Localization implements Parcelable {

    /**
     * Parcelable requires this static CREATOR; createFromParcel rebuilds an instance through the
     * private Parcel constructor.
     */
    public static final Creator<Localization> CREATOR = new Creator<Localization>() {
        @Override
        public Localization createFromParcel(Parcel in) {
            return new Localization(in);
        }

        @Override
        public Localization[] newArray(int size) {
            // newArray returns an array of the requested size whose slots stay null until the
            // caller fills them.
            return new Localization[size];
        }
    };

    /**
     * JSON keys of one entry, one per field; renaming a key here without changing the JSON makes
     * every entry that uses it fail to load.
     */
    private static final String J_LANGUAGE = "language";
    private static final String J_BIRTHDAY_TITLE = "birthday_title";
    private static final String J_BIRTHDAY_BODY = "birthday_body";
    private static final String J_BIRTHDAY_BTN_POSITIVE = "birthday_btn_positive";
    private static final String J_BIRTHDAY_BTN_NEGATIVE = "birthday_btn_negative";
    private static final String J_CHECK_TITLE = "check_title";
    private static final String J_CHECK_BODY = "check_body";
    private static final String J_CHECK_CHANGE_EMAIL = "check_change_email";
    private static final String J_CHECK_SEND_EMAIL_AGAIN = "check_send_email_again";
    private static final String J_CHECK_BTN = "check_btn";
    private static final String J_EMAIL_TITLE = "email_title";
    private static final String J_EMAIL_BODY = "email_body";
    private static final String J_EMAIL_INPUT_HINT = "email_input_hint";
    private static final String J_EMAIL_BTN_SUBMIT = "email_btn_submit";
    private static final String J_EMAIL_BTN_BACK = "email_btn_back";
    private static final String J_RESTRICT_TITLE = "restrict_title";
    private static final String J_RESTRICT_BODY = "restrict_body";
    private static final String J_RESTRICT_BTN_BACK = "restrict_btn_back";

    /**
     * Every field is final and set once in a constructor, so an instance never changes after it is
     * built.
     */
    @NonNull
    private final String language;
    @NonNull
    private final String birthdayTitle;
    @NonNull
    private final String birthdayBody;
    @NonNull
    private final String birthdayBtnPositive;
    @NonNull
    private final String birthdayBtnNegative;
    @NonNull
    private final String checkTitle;
    @NonNull
    private final String checkBody;
    @NonNull
    private final String checkChangeEmail;
    @NonNull
    private final String checkSendEmailAgain;
    @NonNull
    private final String checkBtn;
    @NonNull
    private final String emailTitle;
    @NonNull
    private final String emailBody;
    @NonNull
    private final String emailInputHint;
    @NonNull
    private final String emailBtnSubmit;
    @NonNull
    private final String emailBtnBack;
    @NonNull
    private final String restrictTitle;
    @NonNull
    private final String restrictBody;
    @NonNull
    private final String restrictBtnBack;

    /**
     * The language is kept in lower case, e.g. "en" or "ko".
     */
    public Localization(@NonNull JSONObject json) throws JSONException {
        // Locale.ROOT makes the lowering independent of the device locale; under a Turkish default
        // locale "ID" would otherwise become "ıd" with a dotless i.
        this.language = json.getString(J_LANGUAGE).toLowerCase(Locale.ROOT);
        // getString throws JSONException for a missing key, so construction stops at the first
        // absent text and no partly filled instance exists.
        this.birthdayTitle = json.getString(J_BIRTHDAY_TITLE);
        this.birthdayBody = json.getString(J_BIRTHDAY_BODY);
        this.birthdayBtnPositive = json.getString(J_BIRTHDAY_BTN_POSITIVE);
        this.birthdayBtnNegative = json.getString(J_BIRTHDAY_BTN_NEGATIVE);
        this.checkTitle = json.getString(J_CHECK_TITLE);
        this.checkBody = json.getString(J_CHECK_BODY);
        this.checkChangeEmail = json.getString(J_CHECK_CHANGE_EMAIL);
        this.checkSendEmailAgain = json.getString(J_CHECK_SEND_EMAIL_AGAIN);
        this.checkBtn = json.getString(J_CHECK_BTN);
        this.emailTitle = json.getString(J_EMAIL_TITLE);
        this.emailBody = json.getString(J_EMAIL_BODY);
        this.emailInputHint = json.getString(J_EMAIL_INPUT_HINT);
        this.emailBtnSubmit = json.getString(J_EMAIL_BTN_SUBMIT);
        this.emailBtnBack = json.getString(J_EMAIL_BTN_BACK);
        this.restrictTitle = json.getString(J_RESTRICT_TITLE);
        this.restrictBody = json.getString(J_RESTRICT_BODY);
        this.restrictBtnBack = json.getString(J_RESTRICT_BTN_BACK);
    }

    /**
     * Used only by CREATOR; it expects a parcel produced by writeToParcel.
     */
    private Localization(@NonNull Parcel in) {
        // Same order as writeToParcel.
        this.language = in.readString();
        this.birthdayTitle = in.readString();
        this.birthdayBody = in.readString();
        this.birthdayBtnPositive = in.readString();
        this.birthdayBtnNegative = in.readString();
        this.checkTitle = in.readString();
        this.checkBody = in.readString();
        this.checkChangeEmail = in.readString();
        this.checkSendEmailAgain = in.readString();
        this.checkBtn = in.readString();
        this.emailTitle = in.readString();
        this.emailBody = in.readString();
        this.emailInputHint = in.readString();
        this.emailBtnSubmit = in.readString();
        this.emailBtnBack = in.readString();
        this.restrictTitle = in.readString();
        this.restrictBody = in.readString();
        this.restrictBtnBack = in.readString();
    }

    /**
     * Zero, because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes eighteen strings in the order the Parcel constructor reads them; swapping two
        // writes here, such as a title and a body, would swap those texts after restoring, with no
        // error raised.
        dest.writeString(language);
        dest.writeString(birthdayTitle);
        dest.writeString(birthdayBody);
        dest.writeString(birthdayBtnPositive);
        dest.writeString(birthdayBtnNegative);
        dest.writeString(checkTitle);
        dest.writeString(checkBody);
        dest.writeString(checkChangeEmail);
        dest.writeString(checkSendEmailAgain);
        dest.writeString(checkBtn);
        dest.writeString(emailTitle);
        dest.writeString(emailBody);
        dest.writeString(emailInputHint);
        dest.writeString(emailBtnSubmit);
        dest.writeString(emailBtnBack);
        dest.writeString(restrictTitle);
        dest.writeString(restrictBody);
        dest.writeString(restrictBtnBack);
    }

    /**
     * Lower-case when built from JSON; a restored instance returns whatever the parcel held.
     */
    @NonNull
    public String getLanguage() {
        return language;
    }

    /**
     * Texts of the birthday_* keys, returned as they were read.
     */
    @NonNull
    public String getBirthdayTitle() {
        return birthdayTitle;
    }

    @NonNull
    public String getBirthdayBody() {
        return birthdayBody;
    }

    @NonNull
    public String getBirthdayBtnPositive() {
        return birthdayBtnPositive;
    }

    @NonNull
    public String getBirthdayBtnNegative() {
        return birthdayBtnNegative;
    }

    /**
     * Texts of the check_* keys.
     */
    @NonNull
    public String getCheckTitle() {
        return checkTitle;
    }

    @NonNull
    public String getCheckBody() {
        return checkBody;
    }

    @NonNull
    public String getCheckChangeEmail() {
        return checkChangeEmail;
    }

    @NonNull
    public String getCheckSendEmailAgain() {
        return checkSendEmailAgain;
    }

    @NonNull
    public String getCheckBtn() {
        return checkBtn;
    }

    /**
     * Texts of the email_* keys.
     */
    @NonNull
    public String getEmailTitle() {
        return emailTitle;
    }

    @NonNull
    public String getEmailBody() {
        return emailBody;
    }

    @NonNull
    public String getEmailInputHint() {
        return emailInputHint;
    }

    @NonNull
    public String getEmailBtnSubmit() {
        return emailBtnSubmit;
    }

    @NonNull
    public String getEmailBtnBack() {
        return emailBtnBack;
    }

    /**
     * Texts of the restrict_* keys.
     */
    @NonNull
    public String getRestrictTitle() {
        return restrictTitle;
    }

    @NonNull
    public String getRestrictBody() {
        return restrictBody;
    }

    @NonNull
    public String getRestrictBtnBack() {
        return restrictBtnBack;
    }

    /**
     * Shows only the language, which keeps log lines short instead of printing every text.
     */
    @Override
    public String toString() {
        return "Localization{language=" + language + "}";
    }
}
