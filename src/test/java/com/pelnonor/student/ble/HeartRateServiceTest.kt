/*
 * Drives the band service directly: it is given a mac extra, and what it reports is read from the
 * ACTION_HR broadcasts the app has sent.
 */
package com.pelnonor.student.ble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Intent
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeartRateServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun heartRates() = shadowOf(app).broadcastIntents.filter { it.action == HeartRateService.ACTION_HR }

    @Test fun bandPacketsAreBroadcastAsHeartRate() {
        // Permission and an enabled adapter are set up before the service starts, so that it opens
        // the GATT connection read below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val service = Robolectric.buildService(HeartRateService::class.java,
            Intent().putExtra(HeartRateService.EXTRA_MAC, "aa:bb:cc:dd:ee:01")).create().startCommand(0, 1).get()
        // Reads the private gatt field by reflection, so renaming that field breaks this test.
        val gatt = HeartRateService::class.java.getDeclaredField("gatt").apply { isAccessible = true }.get(service) as BluetoothGatt
        val callback = shadowOf(gatt).gattCallback
        // The standard Bluetooth heart-rate measurement characteristic.
        val measure = BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), 0, 0)

        // The three-byte packet must come out as 72 bpm with connected set, while the two-byte one
        // below adds no broadcast at all.
        callback.onCharacteristicChanged(gatt, measure, byteArrayOf(0x01, 0x48, 0x00))
        assertEquals(72, heartRates().last().getIntExtra("bpm", 0))
        assertEquals(true, heartRates().last().getBooleanExtra("connected", false))
        val count = heartRates().size
        callback.onCharacteristicChanged(gatt, measure, byteArrayOf(0x00, 0x10))
        assertEquals(count, heartRates().size)

        // A second start for the same band closes the first connection.
        service.onStartCommand(Intent().putExtra(HeartRateService.EXTRA_MAC, "aa:bb:cc:dd:ee:01"), 0, 2)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test fun blankMacBroadcastsNotConnected() {
        // Without a mac, the service broadcasts bpm 0 and not connected.
        Robolectric.buildService(HeartRateService::class.java, Intent()).create().startCommand(0, 1)
        assertEquals(0, heartRates().last().getIntExtra("bpm", -1))
        assertFalse(heartRates().last().getBooleanExtra("connected", true))
    }
}
