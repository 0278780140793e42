/*
 * Same verse record as AyatPart plus an addedDate, with a typed Comparable so comparison needs no
 * cast. Ordering looks only at surah and verse number; the date is kept for callers but never
 * compared.
 */
package com.selvario.quran_alkareem.utils;

import java.io.Serializable;

public class AyatPartV2 implements Comparable<AyatPartV2>, Serializable
{

    int surah;
    int ayatNumber;
    String arabicPart;
    String translationPart;
    String transcriptionPart;
    String notes;
    /**
     * Set by the six-argument constructor or setAddedDate; otherwise -1.
     */
    long addedDate;

    public AyatPartV2(String pArabicPart, String pTranslationPart, String pTranscriptionPart, int pSurah, int pAyatNumber, long pAddedDate)
    {
        // Delegates so notes starts empty; the date set by the delegate is then overwritten.
        this(pArabicPart, pTranslationPart, pTranscriptionPart, pSurah);
        ayatNumber = pAyatNumber;
        addedDate = pAddedDate;
    }

    public AyatPartV2(String pArabicPart, String pTranslationPart, String pTranscriptionPart, int pSurah)
    {
        arabicPart = pArabicPart;
        translationPart = pTranslationPart;
        transcriptionPart = pTranscriptionPart;
        surah = pSurah;
        notes = "";
        // -1 stays until setAddedDate or the six-argument constructor supplies a value.
        addedDate = -1;
    }

    public String getArabicPart()
    {
        return arabicPart;
    }

    public String getTranslationPart()
    {
        return translationPart;
    }

    public String getTranscriptionPart()
    {
        return transcriptionPart;
    }

    public int getSurahNumber()
    {
        return surah;
    }

    public int getAyatNumber()
    {
        return ayatNumber;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String pNotes)
    {
        notes = pNotes;
    }

    public long getAddedDate()
    {
        return addedDate;
    }

    public void setAddedDate(long pAddedDate)
    {
        addedDate = pAddedDate;
    }

    /**
     * addedDate is ignored, so two entries for the same verse added at different times compare as
     * 0. Example: surah 3 verse 1 against surah 2 verse 200 returns 1 from the surah test alone.
     */
    @Override
    public int compareTo(AyatPartV2 otherSura)
    {
        int pos1 = this.getSurahNumber();
        int pos2 = otherSura.getSurahNumber();
        if (pos1 > pos2)
            return 1;
        else if (pos1 == pos2)
        {
            pos1 = this.getAyatNumber();
            pos2 = (otherSura).getAyatNumber();
            if (pos1 > pos2)
                return 1;
            else if (pos1 == pos2)
                return 0;
            else
                return -1;
        } else
            return -1;
    }
}
