/*
 * Watches USB attachments and hands file descriptors of matching phones and accessories to native
 * code for the native USB generation currently in force. start posts to the main looper, checks
 * the generation against FipsNative, selects it in UsbAttachmentPolicy, registers the receiver
 * once and scans. The receiver routes permission replies and detaches to their handlers, and
 * rescans on attaches. scan asks the policy what to do for each attachment key, then either
 * requests permission through a tracked PendingIntent or opens the attachment and passes its
 * descriptor on. All mutable state is touched only from main-thread posts and the receiver, which
 * runs on the main thread.
 */
package com.ralvetix.app.fips

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.util.UUID

class UsbMeshController(context: Context) : AutoCloseable {
	/**
	 * Records the generation in force when permission was asked, so that a reply belonging to
	 * another generation can be told apart.
	 */
	private data class Permission(val generation: Long, val intent: PendingIntent)

	private val app = context.applicationContext
	private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
	private val handler = Handler(Looper.getMainLooper())
	private val policy = UsbAttachmentPolicy()
	/**
	 * The random suffix means only this instance's permission replies match the action.
	 */
	private val action = "${app.packageName}.USB_PERMISSION.${UUID.randomUUID()}"
	private val pending = mutableMapOf<String, Permission>()
	private var registered = false
	/**
	 * Each PendingIntent gets a fresh request code, so FLAG_UPDATE_CURRENT never rewrites the
	 * extras of another outstanding request.
	 */
	private var requestId = 0

	@Volatile private var closed = false

	private val receiver = object : BroadcastReceiver() {
		override fun onReceive(packageContext: Context, intent: Intent) {
			// The receiver is unregistered only in a later post, so broadcasts can still arrive
			// after close.
			if (closed) {
				return
			}
			// Attach actions fall through to else and trigger a rescan of the full lists rather
			// than reading the extra.
			when (intent.action) {
				action -> permissionResult(intent)
				UsbManager.ACTION_USB_DEVICE_DETACHED -> device(intent)?.let { detach(key(it)) }
				UsbManager.ACTION_USB_ACCESSORY_DETACHED -> accessory(intent)?.let { detach(key(it)) }
				else -> scan()
			}
		}
	}

	fun start(generation: Long) {
		if (generation <= 0L || closed) {
			return
		}
		handler.post {
			// A failing native call counts as 0, so this start is dropped just like one whose
			// generation native code no longer reports.
			if (closed ||
				runCatching { FipsNative.usbGeneration() }.getOrDefault(0L) != generation) {
				return@post
			}
			policy.selectGeneration(generation)
			// Repeated start calls keep a single registration.
			if (!registered) {
				val filter = IntentFilter(action).apply {
					addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
					addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
					addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
					addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
				} else {
					@Suppress("DEPRECATION")
					app.registerReceiver(receiver, filter)
				}
				registered = true
			}
			Log.i(TAG, "USB preview watching attachments for native generation $generation")
			scan()
		}
	}

	fun pause() {
		// Generation 0 makes scan and epoch return early, while the receiver and any outstanding
		// requests stay in place.
		handler.post { policy.selectGeneration(0L) }
	}

	private fun detach(attachment: String) {
		policy.detached(attachment)
		// Once the entry is removed, a late reply for this attachment finds nothing in pending and
		// is ignored.
		pending.remove(attachment)?.intent?.cancel()
	}

	private fun scan() {
		if (closed || policy.generation <= 0L) return
		val devices = usb.deviceList.values.filter(::isPhone)
		val accessories = usb.accessoryList.orEmpty().filter(::isFips)
		// Keys of attachments still present; the policy drops the others, and their outstanding
		// requests are cancelled below, iterating a copy of the keys.
		val attached = (devices.map(::key) + accessories.map(::key)).toSet()
		policy.retainAttached(attached)
		pending.keys.toList().filterNot(attached::contains).forEach { pending.remove(it)?.intent?.cancel() }

		devices.forEach { device ->
			when (policy.next(key(device), usb.hasPermission(device))) {
				UsbAttachmentPolicy.Action.ASK ->
					ask(key(device)) { intent -> usb.requestPermission(device, intent) }
				UsbAttachmentPolicy.Action.OPEN -> open(device)
				else -> Unit
			}
		}
		accessories.forEach { accessory ->
			when (policy.next(key(accessory), usb.hasPermission(accessory))) {
				UsbAttachmentPolicy.Action.ASK ->
					ask(key(accessory)) { intent -> usb.requestPermission(accessory, intent) }
				UsbAttachmentPolicy.Action.OPEN -> open(accessory)
				else -> Unit
			}
		}
	}

	private fun ask(attachment: String, request: (PendingIntent) -> Unit) {
		val generation = policy.generation
		// The mutable flag applies on Android 12 and up, so the system can add the grant extra to
		// the broadcast it sends back.
		val flags = PendingIntent.FLAG_UPDATE_CURRENT or
			(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
		val intent = PendingIntent.getBroadcast(
			app,
			++requestId,
			Intent(action)
				.setPackage(app.packageName)
				.putExtra("attachment", attachment)
				.putExtra("generation", generation),
			flags
		)
		pending[attachment] = Permission(generation, intent)
		// If the request throws, it is cancelled and reported to the policy as a denial for the
		// same generation.
		runCatching { request(intent) }.onFailure {
			pending.remove(attachment)?.intent?.cancel()
			policy.permissionResult(attachment, generation, false)
			Log.w(TAG, "USB permission request unavailable")
		}
	}

	private fun permissionResult(data: Intent) {
		val attachment = data.getStringExtra("attachment") ?: return
		val waiting = pending[attachment] ?: return
		// For example, a reply tagged 3 is dropped once pending holds a newer request for this key
		// made under generation 4.
		if (data.getLongExtra("generation", 0L) != waiting.generation) return
		pending.remove(attachment)?.intent?.cancel()
		val granted = data.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
		policy.permissionResult(attachment, waiting.generation, granted)
		// Rescanning lets a just-granted attachment open immediately.
		scan()
	}

	/**
	 * Returns the policy generation only while native code reports the same value, and 0
	 * otherwise; for example, policy 5 with native 6 yields 0 and blocks opening.
	 */
	private fun epoch(): Long {
		val expected = policy.generation
		if (expected <= 0L || closed ||
			runCatching { FipsNative.usbGeneration() }.getOrDefault(0L) != expected) {
			return 0L
		}
		return expected
	}

	/**
	 * On success native code receives ownership of the raw fd. If the native call fails to link,
	 * the fd is wrapped and closed so it is not leaked.
	 */
	private fun handOver(fd: Int, host: Boolean, generation: Long): Boolean =
		try {
			FipsNative.attachUsb(fd, host, generation)
		} catch (_: LinkageError) {
			ParcelFileDescriptor.adoptFd(fd).close()
			false
		}

	private fun open(device: UsbDevice) {
		val expected = epoch()
		if (expected == 0L || !usb.hasPermission(device) ||
			usb.deviceList[device.deviceName] != device) return
		runCatching {
			usb.openDevice(device)?.let { connection ->
				try {
					// fromFd duplicates the connection's descriptor, and that duplicate is
					// detached for native code, so closing the connection afterwards closes only
					// the original.
					val descriptor = ParcelFileDescriptor.fromFd(connection.fileDescriptor)
					if (handOver(descriptor.detachFd(), true, expected)) {
						// The attachment is marked as handed over only when native code accepts
						// it.
						policy.handed(key(device), expected)
						Log.i(TAG, "USB host descriptor handed to native generation $expected")
					}
				} finally {
					connection.close()
				}
			}
		}.onFailure {
			Log.w(TAG, "USB host attachment unavailable")
		}
	}

	private fun open(accessory: UsbAccessory) {
		val expected = epoch()
		if (expected == 0L || !usb.hasPermission(accessory) ||
			usb.accessoryList.orEmpty().none { it == accessory }) return
		runCatching {
			// openAccessory already returns an owned descriptor, so its raw fd is detached
			// directly without a duplicate.
			usb.openAccessory(accessory)?.let { descriptor ->
				if (handOver(descriptor.detachFd(), false, expected)) {
					policy.handed(key(accessory), expected)
					Log.i(TAG, "USB accessory descriptor handed to native generation $expected")
				}
			}
		}.onFailure {
			Log.w(TAG, "USB accessory attachment unavailable")
		}
	}

	/**
	 * Setting closed first makes the receiver and any already running work bail out. Queued posts
	 * on this handler are dropped, and cleanup is then posted to run on the main thread with the
	 * rest of the state.
	 */
	override fun close() {
		closed = true
		handler.removeCallbacksAndMessages(null)
		handler.post {
			policy.selectGeneration(0L)
			pending.values.forEach { it.intent.cancel() }
			pending.clear()
			if (registered) {
				app.unregisterReceiver(receiver)
				registered = false
			}
		}
	}

	/**
	 * The d: and a: prefixes keep device and accessory keys distinct in pending and in the policy.
	 */
	private fun key(device: UsbDevice): String =
		"d:${device.deviceName}:${device.vendorId}:${device.productId}"

	private fun key(accessory: UsbAccessory): String =
		"a:${accessory.manufacturer}:${accessory.model}:${accessory.version}"

	/**
	 * Both strings must match exactly.
	 */
	private fun isFips(accessory: UsbAccessory): Boolean =
		accessory.manufacturer == "FIPS" && accessory.model == "fips-link"

	// A phone already in accessory mode, or one exposing a still-image or vendor-specific 0x42 interface.
	private fun isPhone(device: UsbDevice): Boolean =
		(device.vendorId == 0x18D1 && device.productId in 0x2D00..0x2D05) ||
			(0 until device.interfaceCount).any {
				val usbInterface = device.getInterface(it)
				usbInterface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE ||
					(usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
						usbInterface.interfaceSubclass == 0x42)
			}

	/**
	 * Android 13 and up use the typed lookup, and older releases use the deprecated form; the
	 * result is null when the extra is absent.
	 */
	private fun device(intent: Intent): UsbDevice? =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
		} else {
			@Suppress("DEPRECATION")
			intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
		}

	private fun accessory(intent: Intent): UsbAccessory? =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
		} else {
			@Suppress("DEPRECATION")
			intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY)
		}

	private companion object {
		const val TAG = "ArchyUsb"
	}
}
