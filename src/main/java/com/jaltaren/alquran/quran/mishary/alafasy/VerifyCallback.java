package com.jaltaren.alquran.quran.mishary.alafasy;

public class VerifyCallback {
    public VerifyCallback(AudioCacheService service, String fromUri, String filePath) {}
}
