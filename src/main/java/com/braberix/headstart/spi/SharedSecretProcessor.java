/*
 * Turns a shared secret into a SecretHolder, whose constructor stores the given secret and digest
 * arrays without copying. defaultProcessor is an implicitly public static constant, an
 * EmptySecretProcessor that ignores its input and returns two zero-length arrays.
 */
package com.braberix.headstart.spi;

public interface SharedSecretProcessor {

    public static class SecretHolder {
        public byte[] secret;
        public byte[] digest;

        public SecretHolder(byte[] secret, byte[] digest) {
            this.secret = secret;
            this.digest = digest;
        }
    }

    static SharedSecretProcessor defaultProcessor = new EmptySecretProcessor();

    SecretHolder processSharedSecret(byte[] sharedSecret) throws Exception;

    static class EmptySecretProcessor implements SharedSecretProcessor {
        public SecretHolder processSharedSecret(byte[] sharedSecret) {
            return new SecretHolder(new byte[0], new byte[0]);
        }
    }

}
