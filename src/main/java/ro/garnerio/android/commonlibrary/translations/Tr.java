/*
 * Holds a fixed set of named UI strings, each pairing a lookup key with a built-in fallback text,
 * and lets a JSON object supply replacement texts at runtime. loadFromJson fills one static map
 * that all constants share, and each constant's get reads that map by its key, returning the
 * fallback when the map is absent or has no usable entry. Constants work before any load and after
 * a load with a null argument, so callers can use get at any time. Loading merges into the
 * existing map rather than replacing it, so earlier translations persist unless a later load
 * overwrites the same key.
 */
package ro.garnerio.android.commonlibrary.translations;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

//Provides static references for translation keys used in the application.
public class Tr {

    /**
     * Shared by every Tr instance; null means no translations are active, and loadFromJson is the
     * only code that sets or clears it. It only ever holds non-empty values, because loadFromJson
     * filters out empty ones before putting them.
     */
    private static HashMap<String, String> s_map;

    /**
     * Lookup key in the JSON translations; it often differs from the constant name, as with RELOAD
     * using "recharge" or HOME using "home-l".
     */
    private String key;
    /**
     * Text returned whenever no non-empty translation exists for key; it can itself be empty, as
     * for AUTORENEW.
     */
    private String fallback;

    /**
     * Private, so the static constants below are the only instances; adding a string means adding
     * a constant here.
     */
    private Tr(String _key, String _fallback) {
        key = _key;
        fallback = _fallback;
    }

    /**
     * Looks the key up in the shared map and falls back to the built-in text. For example, before
     * any load EPISODES.get() returns "Episoade"; after loading {"chapters":"Episodes"} it returns
     * "Episodes".
     */
    public String get() {
        String result;
        // No load yet, or the last load passed null: every constant answers with its fallback.
        if (s_map == null) {
            result = fallback;
        } else {
            result = s_map.get(key);
            // A missing key gives null from the map, and an empty value is treated the same way,
            // so a blank translation never hides the fallback.
            if ((result == null) || (result.length() == 0)) {
                result = fallback;
            }
        }
        return result;
    }

    /**
     * A null argument drops all loaded translations, returning every constant to its fallback. A
     * non-null object adds or overwrites entries key by key. Keys from earlier loads that are
     * absent from this object keep their old values. For example, loading {"yes":"Yes"} and then
     * {"no":"No"} leaves both translated.
     */
    public static void loadFromJson(JSONObject json) {
        // Setting the map to null, rather than emptying it, is what get checks to use fallbacks
        // directly.
        if (json == null) {
            s_map = null;
        } else {
            // Created only on the first non-null load, so later calls add to the same map instead
            // of starting fresh.
            if (s_map == null) {
                s_map = new HashMap<String, String>();
            }
            // The iterator is untyped, so each key is cast below; JSONObject keys are strings, so
            // the cast holds.
            Iterator<?> keys = json.keys();
            while( keys.hasNext() ){
                String key = (String) keys.next();
                // optString turns non-string values such as numbers or booleans into their string
                // form, so any scalar value in the JSON becomes a translation.
                String value = json.optString(key);
                // Empty values are skipped rather than stored. A blank entry in a later load
                // therefore leaves an earlier non-empty translation for that key in place, instead
                // of clearing it.
                if ((value != null) && (value.length() != 0)) {
                    s_map.put(key, value);
                }
            }
        }
    }

    /**
     * Each constant binds a JSON key to its fallback text; callers use the constant and call get
     * at the point of display, so a later load takes effect on the next call.
     */
    public static final Tr EPISODES = new Tr("chapters", "Episoade");
    public static final Tr SUB = new Tr("sub", "Sub");
    public static final Tr CREDIT = new Tr("credit", "Credit");
    public static final Tr MINUTES = new Tr("min", "minute");
    public static final Tr SECONDS = new Tr("seconds", "secunde");

    public static final Tr LOGIN = new Tr("login", "Login");
    public static final Tr LOGOUT = new Tr("logout", "Logout");
    public static final Tr BACK = new Tr("back", "Inapoi");
    public static final Tr REGISTER = new Tr("register", "Inregistrare");
    public static final Tr MY_ACCOUNT = new Tr("my-account", "Contul meu");
    public static final Tr TV_PROGRAM = new Tr("tv-program", "Program TV");
    public static final Tr RELOAD = new Tr("recharge", "Reincarca");
    public static final Tr FAVORITE = new Tr("favorite", "Favorite");

    public static final Tr SEE_MOVIE_DETAIL = new Tr("see-details", "Vezi detaliu film");
    public static final Tr SEE = new Tr("see", "Vezi");
    public static final Tr BUY_TERMS = new Tr("buy-terms", "Prin achizitionarea pachetului sunteti de acord cu termenii si conditiile Vidora");
    public static final Tr BUY = new Tr("buy", "Cumpara");
    public static final Tr RENT = new Tr("rent", "Inchiriaza");
    public static final Tr BACK_NAV = new Tr("back-u", "Back");
    public static final Tr SEARCH = new Tr("search","Cauta");
    public static final Tr FIND_RESULTS = new Tr("find-results","rezultate gasite.");
    public static final Tr SEE_TRAILER = new Tr("see-trailer", "Vezi trailer");
    public static final Tr BUY_WITH = new Tr("buy-with", "Cumpara prin");
    public static final Tr HOME = new Tr("home-l", "Home");
    public static final Tr ACTIVE_SUBSCRIPTIONS = new Tr("activ-packages", "Abonamente active");
    public static final Tr ACTIVE_MOVIES = new Tr("rented-movies", "Filme inchiriate");
    public static final Tr ERROR = new Tr("error", "Eroare");
    public static final Tr ERROR_RELOGIN = new Tr("re-log", "A fost intalnita o eroare. Va rugam sa va relogati.");
    public static final Tr ERROR_RADIO = new Tr("radio-error", "Eroare Radio");
    public static final Tr NO_CREDIT = new Tr("insufficient-funds", "Fonduri insuficiente");
    /**
     * Empty fallback: get returns "" for this constant until a load supplies a non-empty value for
     * "monthly-renew".
     */
    public static final Tr AUTORENEW = new Tr("monthly-renew", "");
    public static final Tr NO = new Tr("no", "Nu");
    public static final Tr BUY_SUBSCRIPTION_QUESTION = new Tr("ask-buy-subscriptions", "Doriti sa cumparati acest pachet?");
    public static final Tr ASK_RECHARGE = new Tr("ask-load-account", "Doriti sa alimentati contul dumneavoastra pentru a continua?");
    public static final Tr CANCEL = new Tr("cancel", "Renunta");
    public static final Tr YES = new Tr("yes", "Da");
    /**
     * Like AUTORENEW, this yields an empty string until "adult_content" is translated.
     */
    public static final Tr ADULT_ONLY = new Tr("adult_content", "");
    public static final Tr SUBSCRIPTION_DETAILS = new Tr("subscription-details", "detalii pachet");
    public static final Tr ISSUE_BLACK_VIDEO = new Tr("black-video", "Video negru");
    public static final Tr ISSUE_NO_SOUND = new Tr("no-sound", "Sunet lipsa");
    public static final Tr ISSUE_LOW_VIDEO_QUALITY = new Tr("poor-video-quality", "Calitate video slaba");
    public static final Tr ISSUE_BROKEN_SEEK = new Tr("fail-seek", "Seek defectuos");
    public static final Tr ISSUE_JERKY_PLAYBACK = new Tr("error-playback", "Redare sacadata");
    public static final Tr ISSUE_OTHER = new Tr("new-problem", "Alta problema");
    public static final Tr THE_PROBLEM = new Tr("the-problem", "PROBLEMA");
    public static final Tr SEND = new Tr("send", "Trimite");
    public static final Tr SHARE_SUCCEEDED = new Tr("successfully-post", "Postare reusita!");
    public static final Tr SHARE_FAILED = new Tr("fail-post", "Postare esuata!");
    public static final Tr SHARE_FAILED_TRY_LATER = new Tr("fail-post-retry", "Postare esuata. Va rugam incercati mai tarziu.");
    public static final Tr SHARE_FAILED_MAIL = new Tr("send-mail-fail", "Trimiterea mailului a esuat.");
    public static final Tr SHARE_LINK = new Tr("send-link", "Trimite link");
    public static final Tr SHARE_PERMISSION_NOT_GRANTED = new Tr("no-permission", "Permisiunea de publicare nu a fost obtinuta.");
    public static final Tr SHARE_PLEASE_REPORT_ERROR = new Tr("send-probl", "Va rugam sa raportati aceasta eroare");
    public static final Tr VIDEO_TEST = new Tr("video-test", "Video test");
    /**
     * The fallback embeds \n line breaks, so any translation meant to replace it would need its
     * own breaks to keep the same layout.
     */
    public static final Tr VIDEO_TEST_QUESTION_INITIAL = new Tr("compatibility", "Inainte de a utiliza serviciul Vidora, va recomandam\nsa testati compatibilitatea acestuia cu device-ul dvs.\n\nDoriti sa rulati acum testul ?\n* Testul se poate gasi si in meniul contului.");
    public static final Tr VIDEO_TEST_QUESTION = new Tr("functional-serv", "A functionat serviciul?");
    public static final Tr ERROR_UNKNOWN = new Tr("unknown-error", "Eroare necunoscuta");
    public static final Tr OK = new Tr("ok", "OK");
    public static final Tr VIDEO_TEST_PLEASE_DESCRIBE = new Tr("specify-probl", "Va rugam sa ne specificati problema intampinata si sa completati adresa dvs de email daca doriti sa va contactam");
    public static final Tr CHANGE_LANGUAGE = new Tr("change-language", "Schimba limba");
    public static final Tr PASS = new Tr("password", "Parola");
    public static final Tr LOGIN_KEEP_ME = new Tr("keep-log-in", "Pastreaza-ma logat");
    public static final Tr SELECT = new Tr("select", "Alege");
    public static final Tr UPDATE_BUTTON = new Tr("update-upp", "UPDATE");
    public static final Tr EMAIL = new Tr("e_mail", "Email");
    public static final Tr I_AM_ADULT = new Tr("age18", "Declar ca am varsta peste 18 ani");
    public static final Tr DENIED_MINORS = new Tr("unavailable-to-minors", "Continutul nu e disponibil pentru persoanele minore");
    public static final Tr DESCRIPTION = new Tr("description", "Descriere");
    public static final Tr CONTENT = new Tr("content", "Continut");
    public static final Tr ERROR_CANNOT_START_MOVIE = new Tr("movie-start", "Filmul nu a putut fi pornit. Incercati mai tarziu." );
    public static final Tr ERROR_STOPPED_MOVIE = new Tr("movie-stop", "Filmul nu a putut fi continuat. Incercati mai tarziu." );
    public static final Tr ERROR_STOPPED_CONTENT = new Tr("interrupted-content", "Continutul a fost intrerupt" );
    public static final Tr ERROR_CANNOT_START_CONTENT = new Tr("content-start", "Continutul nu a putut fi pornit");
    public static final Tr ERROR_CONTENT_GEO_RO = new Tr("content-available", "Continut disponibil doar de pe teritoriul Romaniei");
    public static final Tr SORT = new Tr("sort", "Sorteaza");
    public static final Tr CLEAR_LIST = new Tr("clear-list", "Sterge lista");
    public static final Tr TERMS = new Tr("terms", "Termeni si conditii");
    public static final Tr FAQ = new Tr("faq-label", "FAQ");
    public static final Tr PASS_RECOVERY = new Tr("password-recovery", "Recuperare parola");
    public static final Tr PASS_RECOVER_MESSAGE = new Tr("forgotten-pass", "Daca v-ati uitat parola, introduceti adresa de email mai jos si veti primi un mesaj cu instructiuni pentru recuperare.");
    public static final Tr PASS_CHANGE = new Tr("change-password", "Schimba parola");
    public static final Tr PASS_CURRENT = new Tr("current-pass", "Parola curenta");
    public static final Tr PASS_NEW = new Tr("password-new", "Parola noua");
    public static final Tr PASS_REPEAT = new Tr("re-type-password", "Rescrie parola");
    public static final Tr PASS_MISMATCH = new Tr("password-not-match", "Parolele introduse nu coincid.");
    public static final Tr PASS_CHANGE_SUCCEEDED = new Tr("change-pass-success", "Parola a fost schimbata cu succes.");
    public static final Tr PASS_CHANGE_FAILED = new Tr("change-pass-fail", "Schimbarea parolei a esuat.");
    public static final Tr AD = new Tr("advertise", "Reclama");
    public static final Tr STREAM_WILL_START_IN = new Tr("stream-start", "Streamul va incepe in");
    /**
     * The fallback carries markup-like tags and a font colour inside the text; get returns it
     * unchanged, so any rendering of the tags is up to the caller.
     */
    public static final Tr BUY_WITH_GOOGLE_NOT_AVAILABLE = new Tr("google-payment", "Ne pare rau, momentan plata prin Google Checkout<br\\/>nu este disponibila pe teritoriul Romaniei.<br\\/>Pentru incarcarea contului, va rugam sa accesati<br\\/>varianta web a serviciului Vidora<br\\/><font color=\\\"#9c0059\\\">www.vidora.example<\\/font><br\\/>folosind acelasi nume de utilizator si parola.");
    public static final Tr LOGIN_FAILED = new Tr("login-failed", "Autentificare esuata");
    public static final Tr PHONE_NUMBER_INVALID = new Tr("validate-number", "Numarul de telefon nu a putut fi validat. Va rugam reincercati!");
    public static final Tr IN_BROWSER = new Tr("in-browser", "in browser?");
    public static final Tr ALERT = new Tr("alert", "Alerta");
    public static final Tr OPEN_URL = new Tr("open-url", "Vreti sa deschideti url-ul");
    public static final Tr I_AGREE_WITH = new Tr("agree-with", "Sunt de acord cu");
    public static final Tr THE_TERMS = new Tr("the-terms", "termenii si conditiile de utilizare");
    public static final Tr CHOOSE_ANOTHER = new Tr("choose", "Sau poti alege una din ofertele de mai jos:");
    public static final Tr CONNECTION_ERROR = new Tr("server-communication-fail", "Comunicarea cu serverul a esuat.");
    public static final Tr CONNECTION_ERROR_RETRY = new Tr("fail-connect-server", "Conexiunea la server a esuat. Verificati conexiunea de internet.");
    public static final Tr MESSAGES_SEENOW = new Tr("seenow-msg", "Mesaje Vidora");
    public static final Tr NO_MESSAGES = new Tr("no-message", "Nu sunt mesaje.");
    public static final Tr PHONE_NUMBER_VODAFONE = new Tr("vodafone-number","Numar de telefon Vodafone");
    public static final Tr PHONE_NUMBER_VODAFONE_SMS_INFO = new Tr("activate-number","Pentru a activa numarul de telefon in serviciul Vidora, vei primi un SMS de confirmare.");
    public static final Tr PHONE_NUMBER_VODAFONE_SMS_INVALID = new Tr("invalid-SMS-code","Acest cod de confirmare nu este valid! Va rugam reintroduceti codul de confirmare primit prin SMS.");
    public static final Tr PHONE_NUMBER_VODAFONE_SMS_ENTER = new Tr("enter-sms","Introdu aici codul primit prin SMS la numarul:");
    /**
     * Used together with the next constant around a phone number; the trailing space here and the
     * leading space in the next fallback separate the number from the words.
     */
    public static final Tr PHONE_NUMBER_VODAFONE_SUCCESS_MESSAGE1 = new Tr("Seenow-number-1","Felicitari, numarul de telefon ");
    /**
     * Starts with a space so it can follow the number directly when the three pieces are
     * concatenated.
     */
    public static final Tr PHONE_NUMBER_VODAFONE_SUCCESS_MESSAGE2 = new Tr("Seenow-number-2"," a fost asociat contului Vidora!");
    public static final Tr PHONE_NUMBER_VODAFONE_PAGE_TITLE = new Tr("vodafone-numberU","NUMAR TELEFON VODAFONE");
    public static final Tr PHONE_NUMBER_VODAFONE_ENTER = new Tr("enter-number-vodafone","Introdu aici nr. de telefon Vodafone");
    public static final Tr PHONE_NUMBER_VODAFONE_PURPOSE = new Tr("buy-on-bill","Prin asocierea numarului de telefon, poti cumpara produse Vidora pe factura Vodafone.");
    public static final Tr PHONE_NUMBER_VODAFONE_REINSERT_LINK = new Tr("enter-number-click","Reintrodu numarul de telefon, click aici!");
    public static final Tr DEVICE_AUTHORIZE = new Tr("device-authorize-this", "Autorizeaza acest terminal");
    public static final Tr OTHERS = new Tr("others", "Altele");
    public static final Tr CONTINUE = new Tr("continue", "Continua");
    public static final Tr DEVICE_AUTHORIZATION = new Tr("device-authorization", "Autorizare terminale");
    public static final Tr DEVICE_EDIT = new Tr("device-edit", "Editare terminal");
    public static final Tr DEVICE_DELETE = new Tr("device-delete", "Stergere terminal");
    public static final Tr CURRENCY = new Tr("currency", "\u20ac");
    public static final Tr ACCEPT = new Tr("accept", "Accepta");
    /**
     * The first of three fragments meant to be shown together, with the middle one presumably the
     * tappable part; each can be translated separately by its own key.
     */
    public static final Tr NO_ACCOUNT_CLICK_1 = new Tr("no-account-click-1", "Nu ai cont?");
    public static final Tr NO_ACCOUNT_CLICK_2 = new Tr("no-account-click-2", "click aici");
    public static final Tr NO_ACCOUNT_CLICK_3 = new Tr("no-account-click-3", "pentru inregistrare");
    /**
     * The PIN constants that follow cover entering, creating, changing and disabling a PIN; their
     * keys mix camel case and hyphenated styles, so the exact key strings must match the JSON.
     */
    public static final Tr PIN_ACCESS = new Tr("accessPIN", "Acces PIN");
    public static final Tr PIN_ENTER = new Tr("enterPIN", "Introduceti codul PIN in caseta de mai jos");
    public static final Tr PIN_WRONG_RETRY = new Tr("wrongPIN", "Codul PIN introdus nu este corect. Va rugam reincercati.");
    public static final Tr PIN_WANTED = new Tr("necesarPIN", "Pentru accesarea sectiunii este necesara setarea unui cod PIN.");
    public static final Tr PIN_CREATE = new Tr("generate-pin", "Generare PIN");
    public static final Tr PIN_SEND_EMAIL = new Tr("textGenereaza", "Trimite codul PIN pe adresa de email");
    public static final Tr PIN_CREATE_MESSAGE = new Tr("regenerate-pin", "Pentru a regenera codul PIN, accesati meniul aplicatiei.");
    public static final Tr PIN_DISABLED = new Tr("pin-is-disable", "Codul PIN este dezactivat.");
    public static final Tr PIN_CAN_BE_REACTIVATED = new Tr("reactivates-pin", "Codul PIN poate fi reactivat oricand din meniul aplicatiei.");
    public static final Tr PIN_CHANGE = new Tr("change-pin", "Modificare PIN");
    public static final Tr PIN_CURRENT = new Tr("oldPIN", "Codul actual");
    public static final Tr PIN_NEW = new Tr("newPIN", "Codul nou");
    public static final Tr PIN_REPEAT = new Tr("repeatNewPin", "Confirma cod nou");
    public static final Tr PIN_NEW_MISMATCH = new Tr("notSamePins", "Noul cod PIN nu a fost confirmat corect. Va rugam reincercati.");
    public static final Tr PIN_DISABLE = new Tr("pin-off","Dezactivare PIN");
    /**
     * The last constant; new entries go above the closing brace and need a unique key, since two
     * constants sharing a key would always return the same translation.
     */
    public static final Tr VALIDATE = new Tr("validate", "Valideaza");


}
