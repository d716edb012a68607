package com.jaltaren.alquran.quran.mishary.alafasy;

/**
 * Result of a VerifyTask for one URI: a deleted file leaves the item not cached and READY and is
 * broadcast as DELETED; a file that could not be deleted is broadcast as an error.
 */
public class VerifyCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String filePath;

    public VerifyCallback(AudioCacheService service, String fromUri, String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    void onDone(boolean deleted) {
        if (deleted) {
            service.setCached(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.sendDeleted(fromUri, filePath);
        } else {
            service.sendErrorMessage(fromUri, service.getString(R.string.error_unable_to_delete, filePath));
        }
    }
}
