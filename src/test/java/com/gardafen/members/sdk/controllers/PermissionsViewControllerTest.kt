/*
 * Drives the permissions screens opened from the start screen through Robolectric's permission,
 * location and Bluetooth shadows. A tap on requestServicesButton starts the requests one at a
 * time: video first with request code 56789, then location with 12345. answer plays the system's
 * reply by granting the chosen permissions and returning the result intent to the activity. Once
 * all services are on, the screen runs its action, which the backend records under permissions and
 * answers with the PermissionsGranted screen. RecordingConsumer, put at the bottom of the stack,
 * shows which grant and denial calls reach controllers on it.
 */
package com.gardafen.members.sdk.controllers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.permission.PermissionConsumer
import com.gardafen.permission.PermissionType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStore

/**
 * The permissions screen (J19) from the start of the app: MainActivity against the backend
 * stand-in, the screens opened from the start screen's buttons, permissions and Bluetooth from
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionsViewControllerTest : AppTestSupport() {

    @Before
    fun start() {
        startOnHome()
    }

    @Test
    fun grantingVideoAndLocationEndsInTheScreenAction() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location services are on, so no settings page is needed after the grant.
        shadowOf(locationManager).setLocationEnabled(true)
        val screen = open("jobs/permissions", "PermissionsVideo")
        assertTrue(screen is PermissionsViewController)
        // The result text uses this count plus one.
        val before = BackendStore.records("permissions").size

        screen.fields["requestServicesButton"]!!.performClick()
        // A short idle lets the request reach the activity before it is read.
        idleFor(100)
        val video = shadowOf(activity).lastRequestedPermission
        assertEquals(56789, video.requestCode)
        // Camera and microphone are asked for together in one request.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), video.requestedPermissions)
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)

        val location = shadowOf(activity).lastRequestedPermission
        assertEquals(12345, location.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), location.requestedPermissions)
        // The location request came only after the video grant, and granting it is the last step.
        answer(PackageManager.PERMISSION_GRANTED)

        // The location services are on, so the screen's action follows at once.
        val result = waitForScreen("PermissionsGranted")
        assertEquals(
            "Access to camera, microphone and location is on (check ${before + 1}).",
            (result.fields["permissions_result"] as TextView).text.toString()
        )
        // The backend stores the list of services in the same wording as the shown text.
        assertEquals("camera, microphone and location", BackendStore.records("permissions").last().getString("services"))
    }

    @Test
    fun locationTurnedOnInTheSettingsPageMovesOnWithOneTap() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location services are off, so after the grants the settings page is opened.
        shadowOf(locationManager).setLocationEnabled(false)
        val screen = open("jobs/permissions", "PermissionsVideo")
        val before = BackendStore.records("permissions").size

        screen.fields["requestServicesButton"]!!.performClick()
        idleFor(100)
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        // Video, then location, both granted as in the first test.
        answer(PackageManager.PERMISSION_GRANTED)

        // The location settings page opens; the member turns location on there and comes back,
        // and the page answers RESULT_CANCELED as it always does.
        val settings = shadowOf(activity).lastIntentSenderRequest
        // The settings page is opened through an intent sender: the request code is on that
        // record, while the started intent carries the settings action.
        assertNotNull("the location settings were opened", settings)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(locationManager).setLocationEnabled(true)
        // The screen moves on despite RESULT_CANCELED, so it goes by the location state, not the
        // result code.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)

        waitForScreen("PermissionsGranted")
        // One tap and one return store exactly one check.
        assertEquals(before + 1, BackendStore.records("permissions").size)
    }

    @Test
    fun aDeniedPermissionNotifiesTheConsumersAndStaysPending() {
        val screen = open("jobs/permissions", "PermissionsVideo")
        val consumer = RecordingConsumer()
        // Index 0 places it below every real screen, so it never becomes the visible one.
        activity.navigationController.controllers.add(0, consumer)

        screen.fields["requestServicesButton"]!!.performClick()
        idleFor(100)
        val video = shadowOf(activity).lastRequestedPermission
        assertEquals(56789, video.requestCode)
        // The microphone is denied, so VIDEO counts as denied even though the camera was granted.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        idleFor(300)
        assertEquals(listOf("denied VIDEO"), consumer.events)
        // One denial and no navigation: the screen stays on PermissionsVideo.
        assertEquals("PermissionsVideo", visible()?.screenData?.name)

        // A dialog closed without an answer hands back no results: no grant either.
        screen.fields["requestServicesButton"]!!.performClick()
        idleFor(100)
        val closed = shadowOf(activity).nextStartedActivityForResult
        // The permission screen answers RESULT_CANCELED with no data, which counts as a second
        // denial.
        shadowOf(activity).receiveResult(closed.intent, Activity.RESULT_CANCELED, null)
        idleFor(100)
        assertEquals(listOf("denied VIDEO", "denied VIDEO"), consumer.events)

        // The video request is still the first one: the button asks for it again.
        screen.fields["requestServicesButton"]!!.performClick()
        idleFor(100)
        val again = shadowOf(activity).lastRequestedPermission
        // A new request object, not the old one read again.
        assertNotSame("a new request", video, again)
        assertEquals(56789, again.requestCode)
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        // The grant reaches the consumer and the location request follows with code 12345;
        // location stays unanswered, so the screen does not move on.
        assertEquals(listOf("denied VIDEO", "denied VIDEO", "granted VIDEO"), consumer.events)
        assertEquals(12345, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("PermissionsVideo", visible()?.screenData?.name)
    }

    @Test
    fun bluetoothAdvancesOnlyWhenTheAdapterIsOn() {
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is off, so the tap asks the system to enable it.
        shadowOf(adapter).setEnabled(false)
        val screen = open("jobs/permissions_bluetooth", "PermissionsBluetooth")
        val before = BackendStore.records("permissions").size

        screen.fields["requestServicesButton"]!!.performClick()
        idleFor(100)
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(prompt)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)

        // A state change that leaves the adapter off keeps the screen waiting.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Half a second of simulated time with the adapter still off brings no action and no new
        // record.
        idleFor(500)
        assertEquals("PermissionsBluetooth", visible()?.screenData?.name)
        assertEquals(before, BackendStore.records("permissions").size)

        shadowOf(adapter).setEnabled(true)
        // With the adapter now on, the same broadcast moves the screen on.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        val result = waitForScreen("PermissionsGranted")
        assertEquals(
            "Access to Bluetooth is on (check ${before + 1}).",
            (result.fields["permissions_result"] as TextView).text.toString()
        )
        // The earlier enable prompt was already taken, and no other activity for result was
        // started.
        assertNull("no second enable prompt", shadowOf(activity).nextStartedActivityForResult)
    }

    /** A controller on the stack that records what it is told. */
    class RecordingConsumer : BaseViewController(), PermissionConsumer {
        /**
         * The calls in order, for example denied VIDEO then granted VIDEO.
         */
        val events = ArrayList<String>()

        override fun onPermissionGranted(type: PermissionType) {
            events += "granted $type"
        }

        override fun onPermissionDenied(type: PermissionType) {
            events += "denied $type"
        }
    }

    /**
     * Answers the permission request the activity started, as the system's permission screen
     * does: grants what the results grant, then hands the results back to the activity.
     */
    private fun answer(vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("the permission screen was started", started)
        assertEquals(request.requestCode, started.requestCode)
        // Keeps the permissions whose result is granted, by position: results pairs with
        // requestedPermissions index by index, and a shorter results array throws.
        val granted = request.requestedPermissions.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted.toTypedArray())
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        // Delivered as the result of the started permission intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        // Lets the callback and any following request run before the caller reads state.
        idleFor(100)
    }
}
