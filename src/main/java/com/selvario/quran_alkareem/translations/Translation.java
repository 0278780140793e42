/*
 * Picks a translation from the saved "lang" preference and serves verse text in three forms: the
 * chosen translation, an English transcription and Arabic. The constructor stores the Context
 * before calling updateLang, because updateLang reads the default shared preferences through it.
 * getVerse keeps using the Lang built by the last updateLang call, so the preference change shows
 * only after updateLang runs again.
 */
package com.selvario.quran_alkareem.translations;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class Translation
{
    /**
     * Replaced, not changed, on each updateLang call.
     */
    private Lang translation;
    private Context context;
    private String lang;
    private En_transcription enTranscription;
    private Ar arabic;

    public Translation(Context c)
    {
        context = c;
        updateLang();
        enTranscription = new En_transcription();
        arabic = new Ar();
    }

    public String getCurrentLang()
    {
        return lang;
    }

    public void updateLang()
    {
        String savedLang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "nolang");
        Log.e("", "saved lang = "+savedLang);
        // A missing preference reads as "nolang" and falls back to "en".
        if(!savedLang.equals("nolang"))
            lang = savedLang;
        else
            lang = "en";

        // Each known code maps to one Lang subclass. An unknown code such as "xx" is still kept in
        // lang but builds En, so getCurrentLang can report a code whose text is English.
        if(lang.equals("en"))
            translation = new En();
        else if(lang.equals("en2"))
            translation = new En2();
        else if(lang.equals("en3"))
            translation = new En3();
        else if(lang.equals("fr"))
            translation = new Fr();
        else if(lang.equals("de"))
            translation = new De();
        else if(lang.equals("es"))
            translation = new Es();
        else if(lang.equals("hi"))
            translation = new Hi();
        else if(lang.equals("in"))
            translation = new In();
        else if(lang.equals("it"))
            translation = new It();
        else if(lang.equals("ms"))
            translation = new Ms();
        else if(lang.equals("nl"))
            translation = new Nl();
        else if(lang.equals("ru"))
            translation = new Ru();
        else if(lang.equals("tr"))
            translation = new Tr();
        else if(lang.equals("bs"))
            translation = new Bs();
        else if(lang.equals("ur"))
            translation = new Ur();
        else if(lang.equals("sv"))
            translation = new Sv();
        else if(lang.equals("zh"))
            translation = new Zh();
        else if(lang.equals("sw"))
            translation = new Sw();
        else if(lang.equals("sq"))
            translation = new Sq();
        else if(lang.equals("bn"))
            translation = new Bn();
        else
            translation = new En();
    }

    public String getVerse(int surah, int verse)
    {
        return translation.getVerse(surah, verse);
    }

    public String getTranscriptionVerse(int surah, int verse)
    {
        return enTranscription.getVerse(surah, verse);
    }

    public String getArabicVerse(int surah, int verse)
    {
        return arabic.getVerse(surah, verse);
    }
}
