/*
 * Serves the reader screens as one helper: it reads surah metadata from string resources, builds
 * verse objects through a shared Translation, and runs text searches over every verse. It also
 * tracks which verse audio files sit on external storage and keeps favorites, moving them from
 * Java-serialized files into an XML file. Search results, a fixed hizb table and the audio
 * download server addresses are handled here too. The surah list, the Translation, the audio file
 * map, the reciter URL map and the server URL are static, so every instance shares them. Most
 * methods take zero-based surah indexes, while audio file names use a one-based surah number
 * followed by the ayat number. The constructor fills the hizb table, so hizb and juz queries can
 * be made as soon as an instance exists.
 */
package com.selvario.quran_alkareem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.Xml;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.selvario.quran_alkareem.translations.Translation;
import com.selvario.quran_alkareem.utils.ArabicUtilities;
import com.selvario.quran_alkareem.utils.AyatPart;
import com.selvario.quran_alkareem.utils.AyatPartV2;
import com.selvario.quran_alkareem.utils.Hizb;
import com.selvario.quran_alkareem.utils.Sura;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class GlobalScope {

    /**
     * Static set of the audio file names found on disk for one reciter and one surah, keyed by
     * names such as "001001.mp3" with the constant value "ok". loadHashAudio replaces it
     * wholesale, audioFileExists reads it, and deleteAudioFile drops entries as files are removed.
     */
    public static HashMap<String, String> HASH_STORED_AUDIO_FILES;
    private Context context;
    /**
     * Default shared preferences, read here only for the "audioRep" key, which overrides the audio
     * root folder.
     */
    private SharedPreferences prefs;

    /**
     * Element names shared by the two XML writers and the two pull parsers below; renaming one
     * stops files already on disk from being read back.
     */
    private final String FAVORITE_XMLTAG    = "favorite";
    private final String SEARCH_XMLTAG      = "search";
    private final String SURAH_XMLTAG       = "surah";
    private final String AYAT_XMLTAG        = "ayat";
    private final String NOTE_XMLTAG        = "note";
    private final String DATE_XMLTAG        = "date";

    /**
     * Static cache of the 114 surahs in the order left by the sort in getSuras, indexed by
     * zero-based surah number. The first getter that finds it null fills it, and every instance
     * then shares it.
     */
    public static ArrayList<Sura> SURAS;

    /**** Constants ****************************************************/
    public static final String AUDIO_SERVER_REDIRECT1 = "http://quran-app.example/Audio/redirect.php";
    public static final String AUDIO_SERVER_REDIRECT2 = "http://quran-app.example/Audio/redirect2.php";

    public static final int SURAH_TYPE = 0;
    public static final int JUZ_TYPE = 1;
    public static final int HIZB_TYPE = 2;

    public static final int ID_DL_MANAGER = 0;
    public static final int ID_REPEAT_SURA = 1;
    public static final int ID_REPEAT_VERSES = 2;
    public static final int ID_PLAY_ALL_SURAS = 3;
    public static final int ID_CANCEL = 4;
    public static final int ID_RECITERS = 5;

    /**
     * Replaced at runtime by updateDownloadServerURLSecondTry when the fallback endpoint answers
     * with a string matching Patterns.WEB_URL.
     */
    public static String SERVER_PARENT_URL = "http://www.versebyversequran.com/data/";

    /**
     * Stays null until updateDownloadServerURL gets a decodable answer with at least one requested
     * reciter key; after that it maps reciter key to trimmed download URL.
     */
    public static HashMap<String, String> RECITERS_URL_HASHMAP = null;

    public static long DUREE_ECOULE = 0;
    /**
     * Folder name under the audio root, and the reciter audioFileExists uses when it has to build
     * the file map itself.
     */
    public static String DEFAULT_RECITER = "Alafasy_64kbps";

    public static String PLUGIN_PACKAGE = "com.selvario.quran_alkareem.audioplugin.";

    /****
     * -----------------------------------
     * app parameters
     * -----------------------------------
     *****/
    public static String FLURRY = "YOUR_FLURRY_API_KEY";
    /**
     * Appended to the external storage root by getDefaultRep; both favorites files live under it,
     * whatever the audioRep preference says.
     */
    public static String DOWNLOAD_REP = "/the_noble_quran";
    /**
     * This one name serves two files: the app-private file of the oldest serialized favorites, and
     * the serialized file under the external folder.
     */
    public static String FAVORITE_FILE = "thenoblequran_bookmarks.txt";
    public static String 	FAVORITE_FILE_XML	= "thenoblequran_bookmarks.xml";

    /**
     * LANG_VALUES is checked by langValuesSupported and LANGUAGES by langSupported; matching is
     * exact and case-sensitive, so "EN" is rejected.
     */
    public static String[] LANG_VALUES = { "en", "de", "fr", "ms", "nl", "ru", "in", "ur" };
    public static String[]	LANGUAGES			= { "en", "en2", "en3", "de", "es", "fr", "hi", "in", "it", "ms", "nl", "ru", "tr", "bs", "ur", "sv", "zh", "sw", "sq", "bn" };

    /**
     * Ends every audio file name built here; the six digits before it come from formatSuraNumber
     * and formatAyatNumber.
     */
    public static String AUDIO_EXTENSION = ".mp3";

    /**** interface with the translation ****************************************************/
    public static Translation translation = null;

    /**
     * Loads the hizb table here so the hizbs field is filled before getHisbNumber, which reads it
     * without a null check.
     */
    public GlobalScope(Context ctx) {
        super();
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        loadHisb();
    }

    /**
     * Built from the external storage root even when media is not mounted; the mount check is left
     * to callers such as loadHashAudio.
     */
    public String getDefaultRep() {
        return Environment.getExternalStorageDirectory() + DOWNLOAD_REP;
    }

    public String getRep() {
        // The "audioRep" preference wins when set; otherwise the default external folder is used.
        return prefs.getString("audioRep", getDefaultRep());
    }

    /**
     * Adds a trailing slash, e.g. reciter "Alafasy_64kbps" gives getRep() + "/Alafasy_64kbps/";
     * each call also logs the path at error level.
     */
    public String getAudioRep(String reciter) {
        Log.e("", "audioRep = "  + this.getRep() + "/" + reciter + "/");
        return this.getRep() + "/" + reciter + "/";
    }

    public String getFavoritePath(){
        // Serialized favorites on external storage: read by loadFavorites, checked by
        // favFileExists and copied by backupFavoritesFile.
        return getDefaultRep() + "/" + FAVORITE_FILE;
    }

    public String getFavoritePathXML(){
        // Current XML favorites file, read by getFavorites(false) and isFavorites and written by
        // saveXMLFavorites.
        return getDefaultRep() + "/" + FAVORITE_FILE_XML;
    }

    /**
     * Linear scan of LANGUAGES; lang must not be null because equals is called on it.
     */
    public boolean langSupported(String lang) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (lang.equals(LANGUAGES[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean langValuesSupported(String lang) {
        for (int i = 0; i < LANG_VALUES.length; i++) {
            if (lang.equals(LANG_VALUES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the verse count as a string for callers to parse. An index outside 0..113 yields
     * "0", so getAyats then builds only the position-0 entry and getMissingAudioFiles checks only
     * position 0.
     */
    public String getSurahLength(int surah){
        if(SURAS == null)
            this.SURAS = getSuras();

        if (surah < 0 || surah >= 114) {
            return "0";
        } else {
            return this.SURAS.get(surah).getAyatsNumber();
        }
    }

    public String getSurahName(int surah){
        if(this.SURAS == null){
            this.SURAS = getSuras();
        }

        // Clamps instead of failing: 120 becomes 113 and -3 becomes 0, so any int gives a name.
        if(surah >= 114)
            surah = 113;
        else if(surah < 0)
            surah = 0;

        return this.SURAS.get(surah).getTranslName();
    }

    /**
     * Takes the position text from resources rather than computing index + 1; the index is clamped
     * on both sides.
     */
    public String getSurahPosition(int surah){
        if(surah < 0)
            surah = 0;
        if(surah >= 114)
            surah = 113;

        if(this.SURAS == null){
            this.SURAS = getSuras();
        }

        return this.SURAS.get(surah).getSuraNumber();
    }

    public String getSurahInfos(int surah){
        // Only the upper bound is clamped here and in the next two getters, so callers must pass a
        // non-negative index or ArrayList.get throws.
        if(surah >= 114)
            surah = 113;

        if(this.SURAS == null){
            this.SURAS = getSuras();
        }

        return this.SURAS.get(surah).getInfos();
    }

    public String getSurahType(int surah){
        if(surah >= 114)
            surah = 113;

        if(this.SURAS == null){
            this.SURAS = getSuras();
        }

        return this.SURAS.get(surah).getType();
    }

    public String getSurahTitleTrans(int surah){
        if(surah >= 114)
            surah = 113;

        if(this.SURAS == null){
            this.SURAS = getSuras();
        }

        // Builds "<position> - <translated title>", with the position clamped the same way by
        // getSurahPosition.
        return this.getSurahPosition(surah) + " - " + this.SURAS.get(surah).getTranslTitle();
    }



    /**
     * For each one-based i it reads seven string resources whose names are built from i, such as
     * "sura_" + i and "surah_" + i + "_info". A name missing from the resources gives identifier
     * 0, and getString then throws Resources.NotFoundException.
     */
    public ArrayList<Sura> getSuras(){
        ArrayList<Sura> suras = new ArrayList<>();

        for(int i = 1; i <= 114; i++){
            String translName 	= context.getResources().getString(context.getResources().getIdentifier("sura_" + i, "string", context.getPackageName()));
            String arabicName 	= context.getResources().getString(context.getResources().getIdentifier("arabic_sura_" + i, "string", context.getPackageName()));
            String ayatNumber 	= context.getResources().getString(context.getResources().getIdentifier("verses_" + i, "string", context.getPackageName()));
            String suraNumber 	= context.getResources().getString(context.getResources().getIdentifier("position_" + i, "string", context.getPackageName()));
            String infos 		= context.getResources().getString(context.getResources().getIdentifier("surah_" + i + "_info", "string", context.getPackageName()));
            String type 		= context.getResources().getString(context.getResources().getIdentifier("type_sura_" + i, "string", context.getPackageName()));
            String titleTranslation 		= context.getResources().getString(context.getResources().getIdentifier("title_translation_sura_" + i, "string", context.getPackageName()));


            suras.add(new Sura(arabicName, translName, ayatNumber, suraNumber, infos, type, titleTranslation));
        }

        // Sorted with Sura's own ordering, so a surah's index in SURAS follows that ordering, not
        // the loop counter.
        Collections.sort(suras);

        return suras;
    }


    /**
     * returns the ayat at the given position of a surah (position 0 is the basmala)
     */
    public AyatPartV2 getAyat(int surah, int ayatPosition){
        // The static Translation is created once, with the context of the first instance that gets
        // here, and every later instance reuses it.
        if(translation == null)
            translation = new Translation(context);

        AyatPartV2 ayat = null;
        String arab = null;
        String trad = null;
        String trans = null;

        // ayat 1 de Tawba ne doit pas etre mis dans les sourates
        if(surah == 8)
            ayatPosition++;

        // After the bump above for index 8, position 0 never reaches the basmala branch there:
        // getAyat(8, 0) reads verse index 0 and tags it as ayat 1. For other surahs, position 0
        // reads the basmala through the (-1, 0) lookup and position n reads verse index n - 1.
        if(ayatPosition == 0) {
            arab = translation.getArabicVerse(-1, 0);
            trad = translation.getVerse(-1, 0);
            trans = translation.getTranscriptionVerse(-1, 0);
            // The last argument is -1 for verses built here; favorites pass their added-date value
            // in that slot.
            ayat = new AyatPartV2(arab, trad, trans, surah, ayatPosition, -1);
        } else {
            arab = translation.getArabicVerse(surah, ayatPosition -1);
            trad = translation.getVerse(surah, ayatPosition -1);
            trans = translation.getTranscriptionVerse(surah, ayatPosition -1);
            ayat = new AyatPartV2(arab, trad, trans, surah, ayatPosition, -1);
        }

        return ayat;
    }

    /**
     * return all the ayats of a surah
     */
    public ArrayList<AyatPartV2> getAyats(int surah){
        // The loop runs from 0 to the verse count inclusive, so a surah with 7 verses yields 8
        // entries, the first being position 0.
        int surahLen = Integer.parseInt(this.getSurahLength(surah));

        ArrayList<AyatPartV2> ayats = new ArrayList<>();

        for(int i = 0; i <= surahLen; i++) {
            ayats.add(getAyat(surah, i));
        }
        return ayats;
    }


    /**
     * Drops every character from a '<' through the next '>', both included: "a<b>c" gives "ac",
     * and a '<' that is never closed drops the rest of the string.
     */
    public String removeXML( String str){

        String tmp = "";
        boolean ok = true;
        for(int i = 0; i < str.length(); i++){
            if(str.charAt(i) == '<')
                ok = false;
            else if(str.charAt(i) == '>')
                ok = true;
            else if(ok)
                tmp += str.charAt(i);
        }

        return tmp;
    }

    /**
     * From API 9 on, it decomposes to NFD and deletes combining marks, so "é" becomes "e" plus a
     * combining acute that is then removed, and tags are stripped after that. Older versions use
     * the fixed table in removeAccents, which strips no tags and leaves letters outside the table
     * unchanged.
     */
    public String deAccent(String str){
        String s = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
            s = removeXML(pattern.matcher(nfdNormalizedString).replaceAll(""));
        } else {
            s = removeAccents(str);
        }

        return s;
    }

    /**
     * Lookup table for removeAccents, built on first use and kept for the life of the process.
     */
    private static Map<Character, Character> MAP_NORM;

    /**
     * Swaps characters one for one, so the length never changes: "Ça" gives "Ca". Characters
     * missing from the table pass through, and null returns "".
     */
    private static String removeAccents(String value) {

        // The size check also rebuilds the table if it was ever emptied.
        if (MAP_NORM == null || MAP_NORM.size() == 0) {
            MAP_NORM = new HashMap<>();

            MAP_NORM.put('À', 'A');
            MAP_NORM.put('Á', 'A');
            MAP_NORM.put('Â', 'A');
            MAP_NORM.put('Ã', 'A');
            MAP_NORM.put('Ä', 'A');
            MAP_NORM.put('È', 'E');
            MAP_NORM.put('É', 'E');
            MAP_NORM.put('Ê', 'E');
            MAP_NORM.put('Ë', 'E');
            MAP_NORM.put('Í', 'I');
            MAP_NORM.put('Ì', 'I');
            MAP_NORM.put('Î', 'I');
            MAP_NORM.put('Ï', 'I');
            MAP_NORM.put('Ù', 'U');
            MAP_NORM.put('Ú', 'U');
            MAP_NORM.put('Û', 'U');
            MAP_NORM.put('Ü', 'U');
            MAP_NORM.put('Ò', 'O');
            MAP_NORM.put('Ó', 'O');
            MAP_NORM.put('Ô', 'O');
            MAP_NORM.put('Õ', 'O');
            MAP_NORM.put('Ö', 'O');
            MAP_NORM.put('Ñ', 'N');
            MAP_NORM.put('Ç', 'C');
            MAP_NORM.put('ª', 'A');
            MAP_NORM.put('º', 'O');
            MAP_NORM.put('§', 'S');
            MAP_NORM.put('³', '3');
            MAP_NORM.put('²', '2');
            MAP_NORM.put('¹', '1');

            MAP_NORM.put('à', 'a');
            MAP_NORM.put('á', 'a');
            MAP_NORM.put('â', 'a');
            MAP_NORM.put('ã', 'a');
            MAP_NORM.put('ä', 'a');
            MAP_NORM.put('è', 'e');
            MAP_NORM.put('é', 'e');
            MAP_NORM.put('ê', 'e');
            MAP_NORM.put('ë', 'e');
            MAP_NORM.put('í', 'i');
            MAP_NORM.put('ì', 'i');
            MAP_NORM.put('î', 'i');
            MAP_NORM.put('ï', 'i');
            MAP_NORM.put('ù', 'u');
            MAP_NORM.put('ú', 'u');
            MAP_NORM.put('û', 'u');
            MAP_NORM.put('ü', 'u');
            MAP_NORM.put('ò', 'o');
            MAP_NORM.put('ó', 'o');
            MAP_NORM.put('ô', 'o');
            MAP_NORM.put('õ', 'o');
            MAP_NORM.put('ö', 'o');
            MAP_NORM.put('ñ', 'n');
            MAP_NORM.put('ç', 'c');

        }

        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value);
        for (int i = 0; i < value.length(); i++) {
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null) {
                sb.setCharAt(i, c.charValue());
            }
        }
        return sb.toString();
    }

    /**
     * Normalizes the sentence and the query the same way: accents and tags first, then tashkeel.
     * It then splits the query on single whitespace characters and requires each piece to occur in
     * the sentence, in any order and ignoring case. Pattern.quote keeps each piece literal, so
     * "a.b" matches only the text "a.b". Example: sentence "In the name", query "NAME in" gives
     * true, and query "name god" gives false. Two spaces in a row leave an empty piece, which
     * matches anything.
     */
    private boolean containsWords(String sentence, String searchedWords, boolean removeArabicAccents, boolean removeTranslationAccents) {
        if(removeTranslationAccents){
            sentence = deAccent(sentence);
            searchedWords = deAccent(searchedWords);
        }

        if(removeArabicAccents){
            sentence = stripTashkeel(sentence);
            searchedWords = stripTashkeel(searchedWords);
        }

        String[] words = searchedWords.split("\\s");

        for (String word : words){
            if(!sentence.matches("(?i).*" + Pattern.quote(word) + ".*")) {
                return false;
            }
        }
        return true;
    }

    /**
     * returns all ayats matching searched term
     */
    public ArrayList<AyatPart> getAyatSearched(String searchedWords, int searchType){
        // Scans every verse of every surah through the shared Translation, matching the field that
        // searchType selects. Type 0 searches the Arabic with tashkeel and accents removed, type 1
        // the transcription and type 2 the translation, the last two with accents removed. Any
        // other value matches nothing and returns an empty list.
        ArrayList<AyatPart> ayatParts = new ArrayList<>();

        if(translation == null)
            translation = new Translation(context);

        // The basmala is tested once here rather than once per surah, since its text is the same
        // everywhere.
        String arab = translation.getArabicVerse(-1, 0);
        String trad = translation.getVerse(-1, 0);
        String trans = translation.getTranscriptionVerse(-1, 0);

        // searched term = Bismillah
        boolean ok = false;

        // searchType 0=arab; 1=translit; 2=trans
        if(searchType == 0){
            ok = containsWords(arab, searchedWords, true, true);
        } else if(searchType == 1) {
            ok = containsWords(trans, searchedWords, false, true);
        } else if(searchType == 2) {
            ok = containsWords(trad, searchedWords, false, true);
        }

        if(this.SURAS == null)
            this.SURAS = getSuras();

        // A matching basmala adds a position-0 result to every surah index except 8, in line with
        // getAyat, which gives that index no basmala position.
        if(ok){
            for(int surah = 0; surah < this.SURAS.size(); surah++){
                if(surah != 8)
                    ayatParts.add(new AyatPart(arab, trad, trans, surah, 0));
            }
        }

        // Reset so the basmala result does not leak into the first verse check.
        ok = false;

        for(int surah = 0; surah < this.SURAS.size(); surah++){
            // The verse count comes from the cached resource string of each surah.
            int surahLen = Integer.parseInt(this.SURAS.get(surah).getAyatsNumber());
            for(int i = 1; i <= surahLen; i++) {

                arab = translation.getArabicVerse(surah, i - 1);
                trad = translation.getVerse(surah, i - 1);
                trans = translation.getTranscriptionVerse(surah, i - 1);

                if(searchType == 0){
                    ok = containsWords(arab, searchedWords, true, true);
                } else if(searchType == 1) {
                    ok = containsWords(trans, searchedWords, false, true);
                } else if(searchType == 2) {
                    ok = containsWords(trad, searchedWords, false, true);
                }

                if(ok){
                    // For index 8 the stored number is one less than the loop counter, so its
                    // first verse is stored as 0; other surahs store the one-based verse number.
                    // ok is cleared for the next verse.
                    ayatParts.add(new AyatPart(arab, trad, trans, surah, surah == 8 ? i - 1 : i));
                    ok = false;
                }
            }
        }

        // Final order comes from AyatPart's own ordering, not from the scan order.
        Collections.sort(ayatParts);
        return ayatParts;
    }


    public String getSurahTitle(int surah){
        // Gives "<localized surah word> <position> (<name>)", with both parts clamped by the
        // getters.
        String sura = context.getString(R.string.surah); 
        return sura + " " + getSurahPosition(surah) + " (" + getSurahName(surah) + ")";
    }

    /**
     * Finds a nested class of the app's R by binary name, such as
     * "com.selvario.quran_alkareem.R$raw", through reflection; it returns null when no nested
     * class has that name.
     */
    public Class getRSubClass(String subclass){
        Class subclasses[] = null;
        try {
            Class r = Class.forName("com.selvario.quran_alkareem.R");
            subclasses = r.getClasses();
        } catch (ClassNotFoundException e) {
            Log.e("", e.toString());
        }

        for(int i = 0; i < subclasses.length; i++) {
            if (subclasses[i].getName().equals(subclass))
                return subclasses[i];
        }

        return null;
    }


    /**
     * Resolves a raw resource id by field name. Position 0 maps to "bismillah_<reciter>" and any
     * other number to "<name>_part<num>_<reciter>". <name> is the lowercased text after the first
     * '-' in the surah's translated name, or the whole name when it has no '-', since indexOf then
     * returns -1. A missing field, or a missing R$raw, gives -1.
     */
    public int getSelectAudioNameID(int num, String reciter, int surah){
        Class rawClass = getRSubClass("com.selvario.quran_alkareem.R$raw");
        String strTmp = getSurahName(surah);
        String surahName = strTmp.substring(strTmp.indexOf("-") +1, strTmp.length()).toLowerCase();

        try {
            if(rawClass != null) {
                if(num == 0) {
                    // For a static field, getInt ignores the object it is passed, so a throwaway
                    // Object is enough.
                    return rawClass.getField("bismillah_" + reciter).getInt(new Object());
                } else {
                    return rawClass.getField(surahName + "_part" + num + "_" + reciter).getInt(new Object());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public String getSelectAudioName(int num, String reciter, int surah){
        // "001001" + AUDIO_EXTENSION;
        return formatSuraNumber(surah) + formatAyatNumber(num) + AUDIO_EXTENSION;
    }

    /**
     * Turns a zero-based index into a one-based number padded to three digits: 0 gives "001", 9
     * gives "010" and 113 gives "114".
     */
    public String formatSuraNumber(int surah){
        String numSourate = "";
        surah = surah+1; // depuis 0 ou 1

        if(surah<10)
            numSourate = "00";
        else if(surah<100)
            numSourate = "0";

        return numSourate + surah;
    }

    /**
     * Pads without shifting: 0 gives "000" (the basmala file), 7 gives "007" and 286 gives "286".
     */
    public String formatAyatNumber(int ayat){
        String numAyat = "";

        if(ayat<10)
            numAyat = "00";
        else if(ayat<100)
            numAyat = "0";

        return numAyat + ayat;
    }

    public void loadHashAudio(String reciter, int sourate) {

        // The map is replaced before any storage check, so an unmounted medium or a missing folder
        // leaves it empty rather than null.
        HASH_STORED_AUDIO_FILES = new HashMap<String, String>();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File rep = new File(this.getAudioRep(reciter));

            String surah = formatSuraNumber(sourate);

            if (rep.exists()) {

                // Only names starting with the three-digit prefix of the requested surah are kept,
                // e.g. index 1 keeps "002001.mp3" and "002002.mp3".
                File[] listFiles = rep.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith(surah);
                    }
                });
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        // Files of at most one byte are deleted from disk and left out of the map,
                        // so they count as missing.
                        if (listFiles[i].length() <= 1) {
                            listFiles[i].delete();
                        } else {
                            HASH_STORED_AUDIO_FILES.put(listFiles[i].getName(), "ok");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the map only while it is null, using DEFAULT_RECITER. After that it answers from
     * whichever reciter and surah loadHashAudio last loaded, so callers must load the matching
     * surah first. The name is built the same way as in getSelectAudioName.
     */
    public boolean audioFileExists(int sura, int ayat) {

        if(HASH_STORED_AUDIO_FILES == null){
            loadHashAudio(DEFAULT_RECITER, sura);
        }

        String fileName = formatSuraNumber(sura) + formatAyatNumber(ayat) + AUDIO_EXTENSION;
        return HASH_STORED_AUDIO_FILES.containsKey(fileName);
    }

    /**
     * Checks positions 0 (the basmala file) through the verse count and collects those with no
     * entry in the file map. It relies on that map holding the same surah.
     */
    public ArrayList<Integer> getMissingAudioFiles(Context context, int sura) {
        ArrayList<Integer> files = new ArrayList<>();

        int suraLen = Integer.parseInt(this.getSurahLength(sura));

        for (int i = 0; i <= suraLen; i++) {
            if(!this.audioFileExists(sura, i)) {
                // skip the last ayat of At-Tawbah and of Al-Fatihah
                if(!(sura == 8 && i == 129) && !(sura == 0 && i == 7))
                    files.add(i);
            }
        }

        return files;
    }

    /**
     * Deletes "<surah><ayat>.mp3" from the reciter folder and returns whether the delete
     * succeeded; it returns false when media is unmounted or the folder or file is absent. The map
     * entry is dropped whenever the file existed, even if the delete failed.
     */
    public boolean deleteAudioFile(int sura, int ayat, String reciter){
        boolean ok = false;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File rep = new File(this.getAudioRep(reciter));

            if (rep.exists()) {

                File f = new File(rep, formatSuraNumber(sura) + formatAyatNumber(ayat) + AUDIO_EXTENSION);

                if (f.exists()) {
                    ok = f.delete();
                    HASH_STORED_AUDIO_FILES.remove(f.getName());
                }
            }
        }

        return ok;
    }


    /*************************************************************************************
     *
     * Favorite
     *
     *************************************************************************************/

    public boolean portOldFavoriteToNewFavorites(){
        // Migrates only when the private serialized file exists and the external serialized file
        // does not, and writes the result as XML through saveFavorite. It returns true when there
        // is nothing to migrate, and false when loading gave null or anything threw.
        boolean ok = false;

        try {
            if(oldFavFileExists() && !favFileExists()){
                ArrayList<AyatPartV2> fav = loadOldFavorites();
                ArrayList<AyatPartV2> newFav = new ArrayList<>();

                if(fav != null){
                    for(AyatPartV2 ap : fav){
                        newFav.add(ap);
                    }

                    saveFavorite((newFav));
                    ok = true;
                }
            } else {
                ok = true;
            }

        } catch (Exception e) {
            Log.e("", "Globalscope.portOldFavoriteToNewFavorites: " + e);
            ok = false;
        }

        return ok;
    }


    /**
     * Java-serializes the AyatPart list into the app-private file, replacing its contents; nothing
     * happens while context is null.
     */
    public void saveOldFavorite(ArrayList<AyatPart> obj) {
        try {
            if (context != null){
                FileOutputStream fos = context.openFileOutput(FAVORITE_FILE, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(obj);
                os.close();
            }
        } catch (IOException e) {
            Log.e("", "saveFavorite : " + e);
        }
    }


    /**
     * save to external storage
     */
    public void saveFavorite(ArrayList<AyatPartV2> obj) {
        saveXMLFavorites(obj);
    }


    /**
     * Turns each entry of the private serialized file into an AyatPartV2 with empty texts, keeping
     * surah, ayat and notes. The last argument is size * 10 + 1, giving 1, 11, 21 and so on, so
     * entries keep distinct values that rise with their order in the file. An unreadable file or
     * an unknown class leaves the result null.
     */
    private ArrayList<AyatPartV2> loadOldFavorites() {
        FileInputStream fis;
        ArrayList<AyatPartV2> favorites = null;
        try {
            fis = context.openFileInput(FAVORITE_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            try {
                ArrayList<AyatPart> oldFavorites = (ArrayList<AyatPart>) is.readObject();
                favorites = new ArrayList<>();
                for (AyatPart a : oldFavorites) {
                    AyatPartV2 fav = new AyatPartV2("", "", "", a.getSurahNumber(), a.getAyatNumber(), favorites.size() * 10 + 1);
                    fav.setNotes(a.getNotes());
                    favorites.add(fav);
                }
            } catch (ClassNotFoundException e) {
                Log.e("", "loadFavorite : "  +e);
            }
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return favorites;
    }

    /**
     * load from external storage
     */
    private ArrayList<AyatPartV2> loadFavorites() {
        // Never returns null: an unreadable file gives an empty list. A successful read also
        // rewrites the converted list to the XML file, so the serialized file is migrated again on
        // every call. The values 1, 11, 21 follow the same pattern as loadOldFavorites.
        ArrayList<AyatPartV2> ayatsFavs = new ArrayList<AyatPartV2>();

        FileInputStream fis;
        try {
            fis = new FileInputStream (new File(this.getFavoritePath()));
            // the file is on shared storage: only the classes of a favorites list are read from it
            ObjectInputStream is = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class other than ArrayList and AyatPart ends reading with
                    // InvalidClassException, an IOException, which the outer catch logs, leaving
                    // the list empty.
                    if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(AyatPart.class.getName()))
                        throw new InvalidClassException(desc.getName(), "not a favorite");
                    return super.resolveClass(desc);
                }
            };
            try {
                ArrayList<AyatPart> simpleClass = (ArrayList<AyatPart>) is.readObject();

                if(simpleClass == null){
                    Log.e("", "simpleClass == null, surely an error occured while serializing...");
                } else {
                    int cpt = 1;

                    for(AyatPart a : simpleClass) {
                        // 10ms between each favorite for adding the dates to the favorite
                        AyatPartV2 av2 = new AyatPartV2("", "", "", a.getSurahNumber(), a.getAyatNumber(), cpt);
                        av2.setNotes(a.getNotes());
                        ayatsFavs.add(av2);
                        cpt = cpt + 10;
                    }

                    // rewrite favorites into new serialization type
                    saveXMLFavorites(ayatsFavs);
                }
            } catch (ClassNotFoundException e) {
                Log.e("", "loadFavorite : " + e);
            }
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ayatsFavs;
    }

    private boolean favFileExists(){
        File f = new File(getFavoritePath());

        if(f == null)
            return false;

        // Checks the external serialized file, not the XML one, and logs the path and the result
        // at error level on every call.
        Log.e("", "favorites file path = " + getFavoritePath());

        if(f.exists())
            Log.e("", "favorite file exists");
        else
            Log.e("", "favorite file DO NOT exists");

        return f.exists();
    }

    private boolean oldFavFileExists(){
        // Looks in the app-private files directory, where openFileOutput wrote the oldest format.
        File file = context.getFileStreamPath(FAVORITE_FILE);
        return file.exists();
    }


    public ArrayList<AyatPartV2> getFavorites(boolean portToXML) {
        ArrayList<AyatPartV2> favoriteTab = null;

        // true reads the external serialized file, which loadFavorites also rewrites as XML; false
        // parses the XML file.
        if(portToXML){
            // read the serialized favorites file (it is rewritten as XML)
            if(favFileExists()) {
                favoriteTab = loadFavorites();
            }

        } else {
            // read the XML favorites file
            File f = new File(getFavoritePathXML());

            if(f.exists()) {
                favoriteTab = parseXML();
            }
        }

        // A missing file or a null result becomes an empty list, so callers never get null; the
        // list is then sorted by AyatPartV2's own ordering.
        if(favoriteTab == null){
            favoriteTab = new ArrayList<AyatPartV2>();
        }

        Collections.sort(favoriteTab);

        return favoriteTab;
    }

    public boolean isFavorites(int sura, int ayat) {
        boolean isFav = false;
        // Reads and parses the XML file on every call; a match needs both the surah and the ayat
        // number as stored in the file.
        ArrayList<AyatPartV2> favoriteTab = getFavorites(false);

        for(AyatPartV2 a : favoriteTab){
            if(a.getSurahNumber() == sura && a.getAyatNumber() == ayat) {
                isFav = true;
                break;
            }
        }

        return isFav;
    }

    public String getReciterName(String reciter) {
        String name = "";

        // reciters_values and reciters_array are parallel: the index of the matching key picks the
        // display name, and an unknown key returns "".
        String[] reciters_array = context.getResources().getStringArray(R.array.reciters_array);
        String[] reciters_values = context.getResources().getStringArray(R.array.reciters_values);

        for(int i = 0; i < reciters_values.length; i++){
            if(reciters_values[i].equals(reciter)) {
                name = reciters_array[i];
                break;
            }
        }

        return name;
    }

    /**
     * Sends a blocking HEAD request that does not follow redirects, so only a direct 200 counts. A
     * 3xx or any other code returns false, as does any exception, including Android's refusal of
     * network calls on the main thread.
     */
    public boolean remoteFileExists(String URLName) {

        boolean result;

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("HEAD");
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            con.disconnect();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }


    public boolean arabicSupported() {
        // Rejects only release strings starting with "1." or "2.": "2.3.6" is false, while "4.4"
        // and "10" are true.
        String version = Build.VERSION.RELEASE;
        return !(version.startsWith("1.") || version.startsWith("2."));
    }


    private boolean isCharTashkeel(char letter) {
        return ArabicUtilities.isHarakate(letter);
    }

    /**
     * Remove tashkeel from an arabic string
     */
    public String stripTashkeel(String input) {
        // Keeps every character for which ArabicUtilities.isHarakate is false, so non-Arabic text
        // passes through unchanged; input must not be null.
        String output = "";
        for (int i = 0; i < input.length(); i++) {
            char letter = input.charAt(i);
            if (!isCharTashkeel(letter)) {
                output += letter;
            }
        }
        return output;
    }

    /**
     * Copies the external serialized favorites file, not the XML one, next to itself with ".bak_"
     * and a stamp in the pattern MMM_dd_yyyy__HH_mm. The month abbreviation follows the default
     * locale, and two backups in the same minute share one name, so the later one overwrites.
     */
    public void backupFavoritesFile(){
        if(favFileExists()){
            long dtMili = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM_dd_yyyy__HH_mm");
            Date resultdate = new Date(dtMili);
            String srFile = getFavoritePath();
            String dtFile = srFile + ".bak_" + sdf.format(resultdate);
            copyfile(srFile, dtFile);
        }
    }

    /**
     * Copies in 1 KB chunks and replaces any existing target. read returns -1 at the end, which
     * stops the loop. Failures are only logged, so the caller is never told whether the copy
     * happened.
     */
    public void copyfile(String srFile, String dtFile){
        try{
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            InputStream in = new FileInputStream(f1);

            //For overwrite the file.
            OutputStream out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            Log.e("", "File copied.");
        }
        catch(FileNotFoundException ex){
            Log.e("", ex.getMessage() + " in the specified directory.");
        }
        catch(IOException e){
            Log.e("", e.getMessage());
        }
    }

    public void saveXMLFavorites(ArrayList<AyatPartV2> favoritesAyats) {
        File file;

        file = new File(this.getFavoritePathXML());

        try {
            // Parent folders and an empty file are created when missing, then the whole file is
            // overwritten (append false). An empty list leaves a file holding only the XML
            // declaration.
            if (!file.exists()) {
                new File(file.getParent()).mkdirs();
                file.createNewFile();
            }

            String serializedXML = writeUsingXMLSerializer(favoritesAyats);
            BufferedWriter out = new BufferedWriter(new FileWriter(file.getAbsolutePath(), false));
            out.write(serializedXML);
            out.close();
        } catch (Exception e) {
            Log.e("", "Error opening favorite XML: ", e);
        }
    }

    // Serializes the favorites to XML
    private String writeUsingXMLSerializer(ArrayList<AyatPartV2> favoritesAyats) throws Exception {
        // Builds an indented UTF-8 standalone document in memory, with one favorite element per
        // entry in list order. Each holds surah, ayat, note and date children written as text, the
        // same tags parseXML reads back.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        // Start Document
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.startDocument("UTF-8", true);

        for(AyatPartV2 ayat : favoritesAyats){
            // Open favorite
            xmlSerializer.startTag("", FAVORITE_XMLTAG);

            // Add Surah number
            xmlSerializer.startTag("", SURAH_XMLTAG);
            // Numbers are written as plain decimal text, which parseXML reads back with
            // Integer.parseInt and Long.parseLong.
            xmlSerializer.text(ayat.getSurahNumber() + "");
            xmlSerializer.endTag("", SURAH_XMLTAG);

            // Add Ayat number
            xmlSerializer.startTag("", AYAT_XMLTAG);
            xmlSerializer.text(ayat.getAyatNumber() + "");
            xmlSerializer.endTag("", AYAT_XMLTAG);

            // Add notes
            xmlSerializer.startTag("", NOTE_XMLTAG);
            xmlSerializer.text(ayat.getNotes());
            xmlSerializer.endTag("", NOTE_XMLTAG);

            // Add date added
            xmlSerializer.startTag("", DATE_XMLTAG);
            xmlSerializer.text(ayat.getAddedDate() + "");
            xmlSerializer.endTag("", DATE_XMLTAG);

            // Close favorite
            xmlSerializer.endTag("", FAVORITE_XMLTAG);
        }

        // End XML
        xmlSerializer.endDocument();

        return writer.toString();
    }


    // Serializes the search results to XML
    private String writeUsingXMLSerializerV1(ArrayList<AyatPart> searchedAyats) throws Exception {
        // Same layout as the favorites writer, but with the search element and no date child;
        // readXMLSearch reads it back.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        // Start Document
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.startDocument("UTF-8", true);

        for(AyatPart ayat : searchedAyats){
            // Open search result
            xmlSerializer.startTag("", SEARCH_XMLTAG);

            // Add Surah number
            xmlSerializer.startTag("", SURAH_XMLTAG);
            xmlSerializer.text(ayat.getSurahNumber() + "");
            xmlSerializer.endTag("", SURAH_XMLTAG);

            // Add Ayat number
            xmlSerializer.startTag("", AYAT_XMLTAG);
            xmlSerializer.text(ayat.getAyatNumber() + "");
            xmlSerializer.endTag("", AYAT_XMLTAG);

            // Add notes
            xmlSerializer.startTag("", NOTE_XMLTAG);
            xmlSerializer.text(ayat.getNotes());
            xmlSerializer.endTag("", NOTE_XMLTAG);

            // Close search result
            xmlSerializer.endTag("", SEARCH_XMLTAG);
        }

        // End XML
        xmlSerializer.endDocument();

        return writer.toString();
    }


    /**
     * Used to parse XML favorites
     */
    private ArrayList<AyatPartV2> parseXML(){
        // Walks the pull-parser events while remembering the last text seen. Each closing child
        // tag stores that text in surah, ayat, note or date, and a closing favorite tag builds an
        // AyatPartV2 from the current values. Values carry over, so a favorite with a child tag
        // missing reuses the previous favorite's value. Any parse or number error is logged and
        // returns the favorites built so far.
        String name;

        int surah = -1;
        int ayat = -1;
        long date = -1;
        String text = null;
        String note = "";
        ArrayList<AyatPartV2> ayats = new ArrayList<AyatPartV2>();

        XmlPullParser parser = Xml.newPullParser();
        FileInputStream fIn;
        try {
            fIn = new FileInputStream (new File(this.getFavoritePathXML()));
            InputStreamReader isr = new InputStreamReader(fIn);

            /* set the input for the xml pull parser */
            parser.setInput(isr);

            /* Get the parsing event type */
            int eventType = parser.getEventType();
            AyatPartV2 currentAyat = null;

            /* Until the end of document which is 1 as per the java doc */
            while (eventType != XmlPullParser.END_DOCUMENT){
                name = null;
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Clearing text at each opening tag makes an empty element, such as an
                        // empty note, read as "" instead of the indentation whitespace seen before
                        // it.
                        text = "";
                        break;

                    /*
                     * All the content between start and end tag will
                     * be in the event of text
                     */
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;

                    /*
                     * If it is the end tag then assign the last text to the
                     * matching field, or add the favorite when it is closed
                     */
                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        if (name.equals(SURAH_XMLTAG)){
                            surah = Integer.parseInt(text);
                        } else if (name.equals(AYAT_XMLTAG)){
                            ayat = Integer.parseInt(text);
                        } else if (name.equals(NOTE_XMLTAG)){
                            note = text;
                        } else if(name.equals(DATE_XMLTAG)){
                            date = Long.parseLong(text);
                        } else if (name.equals(FAVORITE_XMLTAG)){
                            // Texts stay empty here; only numbers, note and date come from the
                            // file.
                            currentAyat = new AyatPartV2("", "", "", surah, ayat, date);
                            currentAyat.setNotes(note);
                            ayats.add(currentAyat);
                        }
                        break;
                }
                /*
                 * Jump to next event
                 */
                eventType = parser.next();
            }
            isr.close();

        } catch (FileNotFoundException e) {
            Log.e("", "parse XML: " + e);
        } catch (IOException e) {
            Log.e("", "parse XML: " + e);
        } catch (Exception e){
            Log.e("", "parse XML: " + e);
        }

        return ayats;
    }


    /**
     * Loads a Hisb Array with the surah and the ayat of the beginning of that Hisb
     */
    private void loadHisb() {

        // Appends sixty entries without clearing, so it must run once per instance; the
        // constructor and the null checks in getHizbs and getJuzs keep it that way. The entries
        // are in hizb order, with the hizb number 1 to 60 as the third argument. getHisbNumber and
        // getJuzs read them through their surah, ayat, hizbNumber, endSurah and endAyat fields.
        if(this.hizbs == null){
            this.hizbs = new ArrayList<Hizb>(60);
        }

        // Only odd-numbered hizbs carry the two name strings; even-numbered ones pass empty
        // strings, and getJuzs copies the odd ones' names.
        this.hizbs.add(new Hizb(0,0,1,1,74,"\u0627\u0644\u0645","Alif-Lam-Mim"));
        this.hizbs.add(new Hizb(1,75,2,1,141,"",""));
        this.hizbs.add(new Hizb(1,142,3,1,202,"\u0633\u064e\u064a\u064e\u0642\u064f\u0648\u0644\u064f","Sayaq\u016bl"));
        this.hizbs.add(new Hizb(1,203,4,1,252,"",""));
        this.hizbs.add(new Hizb(1,253,5,2,14,"\u062a\u0650\u0644\u0652\u0643\u064e \u0627\u0644\u0631\u064f\u0651\u0633\u064f\u0644\u064f","Tilka r-rusul"));
        this.hizbs.add(new Hizb(2,15,6,2,92,"",""));
        this.hizbs.add(new Hizb(2,93,7,2,170,"\u0644\u064e\u0646\u0652 \u062a\u064e\u0646\u064e\u0627\u0644\u064f\u0648\u0627","Lan Tana Lu"));
        this.hizbs.add(new Hizb(2,171,8,3,23,"",""));
        this.hizbs.add(new Hizb(3,24,9,3,87,"\u0648\u064e\u0627\u0644\u0652\u0645\u064f\u062d\u0652\u0635\u064e\u0646\u064e\u0627\u062a\u064f","W-al-mu\u1e25\u1e63an\u0101t"));
        this.hizbs.add(new Hizb(3,88,10,3,147,"",""));
        this.hizbs.add(new Hizb(3,148,11,4,26,"\u0644\u064e\u0627 \u064a\u064f\u062d\u0650\u0628\u064f\u0651 \u0627\u0644\u0644\u064e\u0651\u0647\u064f","L\u0101 yu\u1e96ibbu-ll\u0101h"));
        this.hizbs.add(new Hizb(4,27,12,4,81,"",""));
        this.hizbs.add(new Hizb(4,82,13,5,35,"\u0648\u064e\u0625\u0650\u0630\u064e\u0627 \u0633\u064e\u0645\u0650\u0639\u064f\u0648\u0627","Wa \u02beidha sami\u02bf\u016b"));
        this.hizbs.add(new Hizb(5,36,14,5,110,"",""));
        this.hizbs.add(new Hizb(5,111,15,5,165,"\u0648\u064e\u0644\u064e\u0648\u0652 \u0623\u064e\u0646\u064e\u0651\u0646\u064e\u0627","Wa law \u02beannan\u0101"));
        this.hizbs.add(new Hizb(6,1,16,6,87,"",""));
        this.hizbs.add(new Hizb(6,88,17,6,170,"\u0642\u064e\u0627\u0644\u064e \u0627\u0644\u0652\u0645\u064e\u0644\u064e\u0623\u064f","Q\u0101l al-mal\u0101\u02be"));
        this.hizbs.add(new Hizb(6,171,18,7,40,"",""));
        this.hizbs.add(new Hizb(7,41,19,8,33,"\u0648\u064e\u0627\u0639\u0652\u0644\u064e\u0645\u064f\u0648\u0627","W-a\u02bflam\u016b"));
        this.hizbs.add(new Hizb(8,34,20,8,92,"",""));
        this.hizbs.add(new Hizb(8,93,21,9,25,"\u064a\u064e\u0639\u0652\u062a\u064e\u0630\u0650\u0631\u064f\u0648\u0646\u064e","Ya\u02betadhir\u016bna"));
        this.hizbs.add(new Hizb(9,26,22,10,5,"",""));
        this.hizbs.add(new Hizb(10,6,23,10,83,"\u0648\u064e\u0645\u064e\u0627 \u0645\u0650\u0646\u0652 \u062f\u064e\u0627\u0628\u064e\u0651\u0629\u064d","Wa m\u0101 min d\u0101bbah"));
        this.hizbs.add(new Hizb(10,84,24,11,52,"",""));
        this.hizbs.add(new Hizb(11,53,25,12,18,"\u0648\u064e\u0645\u064e\u0627 \u0623\u064f\u0628\u064e\u0631\u0650\u0651\u0626\u064f","Wa m\u0101 \u02beubarri\u02beu"));
        this.hizbs.add(new Hizb(12,19,26,13,52,"",""));
        this.hizbs.add(new Hizb(14,1,27,15,50,"\u0627\u0644\u0631","\u02beAlif L\u0101m R\u0101\u02be"));
        this.hizbs.add(new Hizb(15,51,28,15,128,"",""));
        this.hizbs.add(new Hizb(16,1,29,16,98,"\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u064e\u0651\u0630\u0650\u064a","Sub\u1e25\u0101na -lladhi"));
        this.hizbs.add(new Hizb(16,99,30,17,74,"",""));
        this.hizbs.add(new Hizb(17,75,31,18,98,"\u0642\u064e\u0627\u0644\u064e \u0623\u064e\u0644\u064e\u0645\u0652","Q\u0101la \u02bea-lam"));
        this.hizbs.add(new Hizb(19,1,32,19,135,"",""));
        this.hizbs.add(new Hizb(20,1,33,20,112,"\u0627\u0642\u0652\u062a\u064e\u0631\u064e\u0628\u064e","Aqtaraba"));
        this.hizbs.add(new Hizb(21,1,34,21,78,"",""));
        this.hizbs.add(new Hizb(22,1,35,23,20,"\u0642\u064e\u062f\u0652 \u0623\u064e\u0641\u0652\u0644\u064e\u062d\u064e","Qad \u02beafla\u1e25a"));
        this.hizbs.add(new Hizb(23,21,36,24,21,"",""));
        this.hizbs.add(new Hizb(24,22,37,25,110,"\u0648\u064e\u0642\u064e\u0627\u0644\u064e \u0627\u0644\u064e\u0651\u0630\u0650\u064a\u0646\u064e","Wa-q\u0101la -lladh\u012bna"));
        this.hizbs.add(new Hizb(25,111,38,26,55,"",""));
        this.hizbs.add(new Hizb(26,56,39,27,50,"\u0623\u064e\u0645\u064e\u0651\u0646\u0652 \u062e\u064e\u0644\u064e\u0642\u064e","Am-man khalaq"));
        this.hizbs.add(new Hizb(27,51,40,28,45,"",""));
        this.hizbs.add(new Hizb(28,46,41,30,21,"\u0627\u062a\u0652\u0644\u064f \u0645\u064e\u0627 \u0623\u064f\u0648\u062d\u0650\u064a\u064e","Utlu ma uhiya"));
        this.hizbs.add(new Hizb(30,22,42,32,30,"",""));
        this.hizbs.add(new Hizb(32,31,43,33,23,"\u0648\u064e\u0645\u064e\u0646\u0652 \u064a\u064e\u0642\u0652\u0646\u064f\u062a\u0652","Wa-man yaqnut"));
        this.hizbs.add(new Hizb(33,24,44,35,27,"",""));
        this.hizbs.add(new Hizb(35,28,45,36,144,"\u0648\u064e\u0645\u064e\u0627 \u0644\u0650\u064a\u064e","Wa-m\u0101-liya"));
        this.hizbs.add(new Hizb(36,145,46,38,31,"",""));
        this.hizbs.add(new Hizb(38,32,47,39,40,"\u0641\u064e\u0645\u064e\u0646\u0652 \u0623\u064e\u0638\u0652\u0644\u064e\u0645\u064f","Fa-man \u02bea\u1e93lamu"));
        this.hizbs.add(new Hizb(39,41,48,40,46,"",""));
        this.hizbs.add(new Hizb(40,47,49,42,23,"\u0625\u0650\u0644\u064e\u064a\u0652\u0647\u0650 \u064a\u064f\u0631\u064e\u062f\u064f\u0651","\u02beIlaihi yuraddu"));
        this.hizbs.add(new Hizb(42,24,50,44,37,"",""));
        this.hizbs.add(new Hizb(45,1,51,47,17,"\u062d\u0645","\u1e24\u0101\u02be M\u012bm"));
        this.hizbs.add(new Hizb(47,18,52,50,30,"",""));
        this.hizbs.add(new Hizb(50,31,53,53,55,"\u0642\u064e\u0627\u0644\u064e \u0641\u064e\u0645\u064e\u0627 \u062e\u064e\u0637\u0652\u0628\u064f\u0643\u064f\u0645\u0652","Q\u0101la fa-m\u0101 khatbukum"));
        this.hizbs.add(new Hizb(54,1,54,56,29,"",""));
        this.hizbs.add(new Hizb(57,1,55,60,14,"\u0642\u064e\u062f\u0652 \u0633\u064e\u0645\u0650\u0639\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u064f","Qad sami\u02bfa -ll\u0101hu"));
        this.hizbs.add(new Hizb(61,1,56,65,12,"",""));
        this.hizbs.add(new Hizb(66,1,57,70,28,"\u062a\u064e\u0628\u064e\u0627\u0631\u064e\u0643\u064e \u0627\u0644\u064e\u0651\u0630\u0650\u064a","Tab\u0101raka -lladhi"));
        this.hizbs.add(new Hizb(71,1,58,76,50,"",""));
        this.hizbs.add(new Hizb(77,1,59,85,17,"\u0639\u064e\u0645\u064e\u0651","\u02bfAmma"));
        this.hizbs.add(new Hizb(86,1,60,113,6,"",""));
    }


    /**
     * Hizbs with the surah and the ayat of their beginning and end
     */
    private ArrayList<Hizb> hizbs;


    /**
     * returns juz number of the given hisb number
     */
    public int getJuzFromHisb(int hisbNumber){
        // Rounds up to an even number and halves it: 5 gives 6 / 2 = 3, 6 gives 3 and 1 gives 1.
        int tmp;
        if(hisbNumber%2 == 0){
            tmp =  hisbNumber;
        } else {
            tmp = hisbNumber +1;
        }

        return tmp/2;
    }


    /**
     * returns the hisb number from the given ayat
     */
    public int getHisbNumber(int surah, int ayat){
        // Returns a number only when the surah and ayat are exactly the start of a hizb; a verse
        // inside a hizb gives -1. The scan stops at the first entry whose surah is past the
        // target, which needs the table ordered by surah.
        int n = -1;

        for(Hizb h : this.hizbs){
            if(h.surah > surah)
                break;

            if(h.surah == surah && h.ayat == ayat){
                n = h.hizbNumber;
                break;
            }
        }

        return n;
    }


    /**
     * returns the list of all hizbs
     */
    public ArrayList<Hizb> getHizbs(){
        if(this.hizbs == null){
            loadHisb();
        }

        // Returns the instance's own list rather than a copy, so changes made by callers affect
        // later lookups.
        return this.hizbs;
    }

    /**
     * returns all juzs
     */
    public ArrayList<Hizb> getJuzs(){
        // Pairs each odd-numbered hizb with the next entry: the juz starts where the odd one
        // starts, ends where its partner ends and keeps the odd one's names. The running counter
        // fills the third slot. It starts at 1 and rises at each even hizb, so hizbs 1-2 form juz
        // 1, 3-4 juz 2, and 59-60 juz 30.
        if(this.hizbs == null){
            loadHisb();
        }

        int juzNumber = 1;
        ArrayList<Hizb> juzs = new ArrayList<>(30);
        Hizb hizb;
        Hizb nextHizb;

        for(int i = 0; i < this.hizbs.size(); i++){
            if((this.hizbs.get(i).hizbNumber %2) == 0){
                // next juz
                juzNumber ++;
            } else {
                hizb = this.hizbs.get(i);
                // Needs every odd entry to be followed by another, which the table's even count,
                // ending on hizb 60, provides.
                nextHizb = this.hizbs.get(i+1);
                juzs.add(new Hizb(hizb.surah, hizb.ayat, juzNumber, nextHizb.endSurah, nextHizb.endAyat, hizb.arabicName, hizb.translationName));
            }
        }

        return juzs;
    }


    public void saveXMLSearch(ArrayList<AyatPart> searchedAyats) {

        try {

            //write the ArrayList to a text file
            FileOutputStream fos = context.openFileOutput("searchResults.xml", Context.MODE_PRIVATE);
            String serializedXML = writeUsingXMLSerializerV1(searchedAyats);
            BufferedWriter out = new BufferedWriter(new FileWriter(fos.getFD()));
            out.write(serializedXML);
            out.close();
        } catch (FileNotFoundException e) {
            Log.d("Noble Quran", "----------------------- " + e);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Noble Quran", "----------------------- " + e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Noble Quran", "----------------------- " + e);
        }
    }


    /**
     * Parses the app-private results file the same way parseXML does. Each closed search element
     * rebuilds its texts through getAyat(surah, ayat) from the current Translation, so the stored
     * numbers go through getAyat's mapping, including the shift for index 8. A missing file yields
     * an empty list.
     */
    public ArrayList<AyatPart> readXMLSearch() {
        String name;

        int surah = -1;
        int ayat = -1;
        String text = null;
        String note = "";
        ArrayList<AyatPart> ayats = new ArrayList<AyatPart>();

        XmlPullParser parser = Xml.newPullParser();
        FileInputStream fIn;
        try {
            fIn = context.openFileInput("searchResults.xml");
            InputStreamReader isr = new InputStreamReader(fIn);

            /* set the input for the xml pull parser */
            parser.setInput(isr);

            /* Get the parsing event type */
            int eventType = parser.getEventType();
            AyatPart currentAyat = null;

            /* Until the end of document which is 1 as per the java doc */
            while (eventType != XmlPullParser.END_DOCUMENT){
                name = null;
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        break;

                    /*
                     * All the content between start and end tag will
                     * be in the event of text
                     */
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;

                    /*
                     * If it is the end tag then assign the last text to the
                     * matching field, or add the search result when it is closed
                     */
                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        if (name.equals(SURAH_XMLTAG)){
                            surah = Integer.parseInt(text);
                        } else if (name.equals(AYAT_XMLTAG)){
                            ayat = Integer.parseInt(text);
                        } else if (name.equals(NOTE_XMLTAG)){
                            note = text;
                        } else if (name.equals(SEARCH_XMLTAG)){
                            AyatPartV2 ayatV2 = getAyat(surah, ayat);
                            currentAyat = new AyatPart(ayatV2.getArabicPart(), ayatV2.getTranslationPart(), ayatV2.getTranscriptionPart(), surah, ayat);
                            currentAyat.setNotes(note);
                            ayats.add(currentAyat);
                        }
                        break;
                }
                /*
                 * Jump to next event
                 */
                eventType = parser.next();
            }
            isr.close();

        } catch (FileNotFoundException e) {
            Log.e("", "parse XML: " + e);
        } catch (IOException e) {
            Log.e("", "parse XML: " + e);
        } catch (Exception e){
            Log.e("", "parse XML: " + e);
        }

        return ayats;
    }

    /**
     * Sends an asynchronous low-priority GET and returns at once; the static map changes later,
     * inside the listener. The body is base64 text of a UTF-8 JSON object, and only the keys in
     * reciters_keys are kept, with their values trimmed. A failed request leaves everything
     * unchanged and starts no fallback.
     */
    public static void updateDownloadServerURL(String[] reciters_keys) {
        AndroidNetworking.get(AUDIO_SERVER_REDIRECT2)
                .setPriority(Priority.LOW)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                         if (response != null) {

                             try {
                                 // the response is a base64 encoded JSON object of reciter URLs
                                 byte[] data = Base64.decode(response.getBytes("UTF-8"), Base64.DEFAULT);
                                 String json = new String(data, "UTF-8");

                                 JSONObject obj = new JSONObject(json);

                                 // An empty object changes nothing and does not trigger the
                                 // fallback either.
                                 if (obj.length() > 0) {
                                    HashMap<String, String> hash = new HashMap<>(obj.length());

                                     for(String key : reciters_keys) {
                                            String url = null;

                                            if(obj.has(key))
                                                url = obj.getString(key);

                                            if(url != null)
                                                hash.put(key, url.trim());
                                     }

                                    // The map is replaced as a whole, and only when at least one
                                    // requested key was present, so a partial answer never empties
                                    // it.
                                    if(hash.size() > 0)
                                        GlobalScope.RECITERS_URL_HASHMAP = hash;
                                 }

                             } catch (
                                UnsupportedEncodingException
                              | JSONException e) {

                                 // Decoding or JSON errors fall back to the other endpoint, which
                                 // returns a single URL instead of a per-reciter map.
                                 Log.e("", "updateDownloadServerURL exception: " + e);
                                 updateDownloadServerURLSecondTry();
                             } catch (Exception e) {
                                 updateDownloadServerURLSecondTry();
                             }
                         }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Fetches the other endpoint asynchronously and treats its body as one URL. SERVER_PARENT_URL
     * is replaced only when the whole body matches Patterns.WEB_URL; errors are only logged.
     */
    private static void updateDownloadServerURLSecondTry() {
        AndroidNetworking.get(AUDIO_SERVER_REDIRECT1)
                .setPriority(Priority.LOW)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("", "response = " + response);
                        if (response != null) {
                            if (Patterns.WEB_URL.matcher(response).matches()) {
                                SERVER_PARENT_URL = response;
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("", "error = " + anError);
                    }
                });
    }


    /**
     * Tries the market scheme first; when no app handles it, the ActivityNotFoundException leads
     * to the web store page through a browser.
     */
    public static void openPlayStoreForApp(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens the privacy page for a fixed package value through ACTION_VIEW, with no fallback when
     * nothing handles the URL.
     */
    public static void openPrivacyPolicy(Context context) {
        String packageName = "com.selvario.quran";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://quran-app.example/privacy_policies/redirect.php?domain=" + packageName));
        context.startActivity(browserIntent);
    }

}
