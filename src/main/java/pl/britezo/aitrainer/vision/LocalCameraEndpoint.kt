/*
 * Accepts a camera address only if it is an HTTP or HTTPS URL whose host is a literal private or
 * link-local IPv4 address. The private constructor makes parse the only way to get an instance.
 */
package pl.britezo.aitrainer.vision

import java.net.URI

class LocalCameraEndpoint private constructor(val uri: URI) {
    companion object {
        fun parse(text: String): LocalCameraEndpoint {
            require(text.length <= 2_048) { "Adres jest zbyt długi." }
            val uri = URI(text.trim())
            require(uri.scheme in setOf("http", "https") && uri.userInfo == null && uri.fragment == null) {
                "Użyj adresu HTTP/MJPEG z sieci lokalnej, bez danych logowania w adresie."
            }
            val host = uri.host
            val parts = host?.split('.') ?: emptyList()
            // The host must be exactly four dot-separated groups of one to three digits, so
            // hostnames and IPv6 hosts fail here.
            require(parts.size == 4 && parts.all { it.isNotEmpty() && it.length <= 3 && it.all(Char::isDigit) }) {
                "Podaj lokalny adres IPv4 kamery, np. 192.168.1.20."
            }
            val octets = parts.map { it.toInt() }
            // Comparing each part with its integer's text rejects leading zeros: "010" parses to
            // 10, and "10" differs from "010".
            require(octets.all { it in 0..255 } && parts.indices.all { parts[it] == octets[it].toString() }) { "Nieprawidłowy adres IPv4." }
            val local = octets[0] == 10 || octets[0] == 172 && octets[1] in 16..31 || octets[0] == 192 && octets[1] == 168 || octets[0] == 169 && octets[1] == 254
            require(local) { "Kamera musi mieć adres w sieci lokalnej." }
            // URI reports an absent port as -1, which is accepted.
            if (uri.port != -1) require(uri.port in 1..65_535) { "Nieprawidłowy port kamery." }
            return LocalCameraEndpoint(uri)
        }
    }
}
