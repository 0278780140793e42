/*
 * Looks up verses in quran_it.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class It extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_it.json", "translation", surah, verse);
    }
}
