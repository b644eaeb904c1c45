// Stand-in for Plasmo Voice's EncryptionException: audio that could not be encrypted or decrypted.
package su.plo.voice.api.encryption;

public class EncryptionException extends Exception {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
