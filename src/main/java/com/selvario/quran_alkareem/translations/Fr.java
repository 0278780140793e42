/*
 * Looks up verses in quran_fr.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Fr extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_fr.json", "translation", surah, verse);
    }
}
