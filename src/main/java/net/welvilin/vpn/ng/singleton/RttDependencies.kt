package net.welvilin.vpn.ng.singleton

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeItem

import okhttp3.OkHttpClient

/*
 * Replaceable dependencies of the RTT measurement; the defaults use the native bridge
 * and the running application.
 */
class RttDependencies(
	val loadSignIn: () -> SerializableSignIn? = { SerializableSignIn.loadFromFile() },
	val nodes: () -> List<SerializableStaticNodeItem> = { SingletonStaticNodes.getInstance().getStaticNodes() },
	val average: (Int) -> Float = { target -> JniWrapper.getInstance().rttGetAvg(target) },
	val deviation: (Int) -> Float = { target -> JniWrapper.getInstance().rttGetStddev(target) },
	val measure: (Int, Int, String) -> Int = { node, target, address -> JniWrapper.getInstance().rttCalc(node, target, address) },
	val reset: () -> Unit = { JniWrapper.getInstance().rttReset() },
	val save: () -> Unit = { JniWrapper.getInstance().rttSave() },
	val vpnRunning: () -> Boolean = { (SingletonApplicationContext.getContext() as MainApplication).isWelvilinServiceRunning() },
	val screenOff: () -> Boolean = { (SingletonApplicationContext.getContext() as MainApplication).isWelvilinScreenOff() },
	val client: OkHttpClient = OkHttpClient.Builder()
		.callTimeout(25, TimeUnit.SECONDS)
		.build(),
	val executor: (Int) -> ExecutorService = { size -> Executors.newFixedThreadPool(size) },
	val sleep: (Long) -> Unit = { millis -> Thread.sleep(millis) }
)
