// Stand-in for Plasmo Voice's Encryption: the cipher that audio travels under between server and clients.
package su.plo.voice.api.encryption;

public interface Encryption {
    byte[] encrypt(byte[] data) throws EncryptionException;

    byte[] decrypt(byte[] data) throws EncryptionException;
}
