/*
 * Abstracts obtaining and deleting a keystore-held SecretKey. @Throws exposes each method's
 * checked IO and java.security exceptions to Java callers.
 */
package com.quatadex.agent.core.security

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Keystore 密钥的获取与删除抽象。
 */
interface SecretKeyProvider {
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * Returns a nullable key and, unlike getOrCreateKey, does not declare the generation-related
     * exceptions.
     */
    fun getKeyOrNull(): SecretKey?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    /**
     * Only this method declares InvalidAlgorithmParameterException and NoSuchProviderException,
     * the exceptions that come from generating a key.
     */
    fun getOrCreateKey(): SecretKey

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * Declares no UnrecoverableKeyException, since deleting a key does not read it.
     */
    fun deleteKey()
}
