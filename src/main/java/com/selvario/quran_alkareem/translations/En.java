/*
 * Looks up verses in quran_en.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class En extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_en.json", "translation", surah, verse);
    }
}
