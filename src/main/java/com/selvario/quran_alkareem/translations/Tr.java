/*
 * Looks up verses in quran_tr.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Tr extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_tr.json", "translation", surah, verse);
    }
}
