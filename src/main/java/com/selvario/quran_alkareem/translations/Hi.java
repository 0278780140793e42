/*
 * Looks up verses in quran_hi.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Hi extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_hi.json", "translation", surah, verse);
    }
}
