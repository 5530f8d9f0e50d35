package com.dorsania.khmarkdown

import com.dorsania.khmarkdown.start.KhmdDevice
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KhmdStartTest {
    @Test
    fun startsAndCreatesADocumentThroughTheHost() {
        val device = KhmdDevice()
        val created = device.call("KhmdDocuments", "create", JSONArray().put("# Hello")) as KhmdDevice.Outcome.Resolved
        val fileName = (created.value as Map<*, *>)["fileName"]
        val listed = device.call("KhmdDocuments", "list") as KhmdDevice.Outcome.Resolved
        assertEquals(listOf(fileName), (listed.value as List<*>).map { (it as Map<*, *>)["fileName"] })
    }
}
