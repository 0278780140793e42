/*
 * Mutable snapshot of reading and audio state: playback position, current and top verse, play and
 * pause flags, a verse-range repeat setting and pending bookmark data. It has no logic of its own;
 * each getter returns what the constructor or matching setter stored. The constructor fills only
 * the playback fields, sets bookmark fields to -1, empty text and false, and leaves the repeat
 * fields at Java defaults (0 and false).
 */
package com.selvario.quran_alkareem.utils;

public class SavedState
{
    /**
     * Taken as given; no unit or range is checked here.
     */
    private int audioPosition;
    private int currentAyat;
    private int currentSurah;
    /**
     * Stored apart from currentAyat, so the verse shown at the top and the verse in focus can
     * differ.
     */
    private int topAyat;
    private boolean isPlaying;
    private boolean isPaused;
    /**
     * No setter checks these against each other or against the surah, so any relation between from
     * and to, or between the current count and the occurrence count, is up to the caller.
     */
    private int repeatFromAyat, repeatToAyat, repeatAyatOcc, repeatAyatCurr;
    private boolean repeatAyat;

    // Bookmark Helper
    private int bookmark_surah, bookmark_ayat;
    /**
     * Like bookmark_surah and bookmark_ayat, -1 until set.
     */
    private int bookmark_position;
    private String bookmark_text;
    /**
     * false from the constructor until setBookmark_dialogShowed changes it.
     */
    private boolean bookmark_dialogShowed;

    public boolean isRepeatAyat()
    {
        return repeatAyat;
    }

    public void setRepeatAyat(boolean pRepeatAyat)
    {
        repeatAyat = pRepeatAyat;
    }

    public int getRepeatFromAyat()
    {
        return repeatFromAyat;
    }

    public void setRepeatFromAyat(int pRepeatFromAyat)
    {
        repeatFromAyat = pRepeatFromAyat;
    }

    public int getRepeatToAyat()
    {
        return repeatToAyat;
    }

    public void setRepeatToAyat(int pRepeatToAyat)
    {
        repeatToAyat = pRepeatToAyat;
    }

    public int getRepeatAyatOcc()
    {
        return repeatAyatOcc;
    }

    public void setRepeatAyatOcc(int pRepeatAyatOcc)
    {
        repeatAyatOcc = pRepeatAyatOcc;
    }

    public int getRepeatAyatCurr()
    {
        return repeatAyatCurr;
    }

    public void setRepeatAyatCurr(int pRepeatAyatCurr)
    {
        repeatAyatCurr = pRepeatAyatCurr;
    }

    /**
     * Repeat settings are not parameters here; they must be set afterwards through their setters.
     */
    public SavedState(int pAudioPosition, int pCurrentAyat, int pCurrentSurah, int pTopAyat,
                      boolean pIsPlaying, boolean pIsPaused)
    {
        audioPosition = pAudioPosition;
        currentAyat = pCurrentAyat;
        currentSurah = pCurrentSurah;
        topAyat = pTopAyat;
        isPlaying = pIsPlaying;
        isPaused = pIsPaused;

        // Bookmark fields start at -1 and empty text rather than the Java defaults of 0 and null.
        bookmark_position = -1;
        bookmark_surah = -1;
        bookmark_ayat = -1;
        bookmark_text = "";
        bookmark_dialogShowed = false;
    }

    public int getAudioPosition()
    {
        return audioPosition;
    }

    public void setAudioPosition(int audioPosition)
    {
        this.audioPosition = audioPosition;
    }

    public int getCurrentAyat()
    {
        return currentAyat;
    }

    public void setCurrentAyat(int currentAyat)
    {
        this.currentAyat = currentAyat;
    }

    public int getCurrentSurah()
    {
        return currentSurah;
    }

    public void setCurrentSurah(int currentSurah)
    {
        this.currentSurah = currentSurah;
    }

    public int getTopAyat()
    {
        return topAyat;
    }

    public void setTopAyat(int topAyat)
    {
        this.topAyat = topAyat;
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying)
    {
        this.isPlaying = isPlaying;
    }

    public boolean isPaused()
    {
        return isPaused;
    }

    public void setPaused(boolean isPaused)
    {
        this.isPaused = isPaused;
    }

    public int getBookmark_surah()
    {
        return bookmark_surah;
    }

    public void setBookmark_surah(int pBookmark_surah)
    {
        bookmark_surah = pBookmark_surah;
    }

    public int getBookmark_ayat()
    {
        return bookmark_ayat;
    }

    public void setBookmark_ayat(int pBookmark_ayat)
    {
        bookmark_ayat = pBookmark_ayat;
    }

    public String getBookmark_text()
    {
        return bookmark_text;
    }

    public void setBookmark_text(String pBookmark_text)
    {
        bookmark_text = pBookmark_text;
    }

    public int getBookmark_position()
    {
        return bookmark_position;
    }

    public void setBookmark_position(int pBookmark_position)
    {
        bookmark_position = pBookmark_position;
    }

    public boolean isBookmark_dialogShowed()
    {
        return bookmark_dialogShowed;
    }

    public void setBookmark_dialogShowed(boolean pBookmark_dialogShowed)
    {
        bookmark_dialogShowed = pBookmark_dialogShowed;
    }
}
