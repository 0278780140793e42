/*
 * Looks up verses in quran_bn.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Bn extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_bn.json", "translation", surah, verse);
    }
}
