/*
 * Looks up verses in quran_sv.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Sv extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_sv.json", "translation", surah, verse);
    }
}
