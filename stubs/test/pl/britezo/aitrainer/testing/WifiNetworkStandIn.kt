// Stand-in for the phone's Wi-Fi network (android.net.Network) under Robolectric, the app's host here
// (registered for every run by shadows= in src/test/resources/robolectric.properties). Robolectric's
// Network cannot open a connection: Android's per-network name lookup is missing on the JVM. Here
// openConnection uses the JVM's own networking, and only to this machine's loopback: the system
// property aitrainer.wifi.camera (host:port, e.g. 127.0.0.1:8080) stands for the camera's address,
// which keeps its path and query. Without the property no connection is made.
package pl.britezo.aitrainer.testing

import android.net.Network
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class WifiNetworkStandIn : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection {
        val camera = System.getProperty(CAMERA) ?: throw IOException("No camera on this host's Wi-Fi: set $CAMERA")
        val target = URL(url.protocol, camera.substringBeforeLast(':'), camera.substringAfterLast(':').toInt(), url.file)
        if (!InetAddress.getByName(target.host).isLoopbackAddress) throw IOException("$CAMERA must be on this machine's loopback")
        return target.openConnection(Proxy.NO_PROXY)
    }

    companion object {
        const val CAMERA = "aitrainer.wifi.camera"
    }
}
