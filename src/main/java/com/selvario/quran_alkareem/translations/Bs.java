/*
 * Looks up verses in quran_bs.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Bs extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_bs.json", "translation", surah, verse);
    }
}
