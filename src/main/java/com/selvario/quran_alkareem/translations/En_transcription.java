/*
 * Looks up verses in quran_transliteration.json's transliteration field through QuranText's
 * loader.
 */
package com.selvario.quran_alkareem.translations;

public class En_transcription extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_transliteration.json", "transliteration", surah, verse);
    }
}
