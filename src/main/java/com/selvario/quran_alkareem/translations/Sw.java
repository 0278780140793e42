/*
 * Looks up verses in quran_sw.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Sw extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_sw.json", "translation", surah, verse);
    }
}
