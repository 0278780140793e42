/*
 * Looks up verses in quran_id.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class In extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_id.json", "translation", surah, verse);
    }
}
