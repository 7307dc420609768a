/*
 * Builds one comma-separated list of experiment group ids from five sources: client groups stored
 * in shared preferences, cached server groups, cached flea groups, an in-memory builder, and
 * Firebase Remote Config values whose keys start with flab_experiment_. saveServerExperiments
 * stores the server map as JSON and parses it at once, while loadExperiments rebuilds the server
 * and flea caches from stored JSON. Both store methods turn a map of experiment entries into
 * "id_group" strings and replace their cached string as a whole. They are synchronized on the
 * object.
 */
package app.experiments

import android.content.SharedPreferences
import androidx.core.content.edit
import app.json.JsonParser
import app.json.TypeToken
import app.util.getBoolean
import app.util.getMap
import app.util.getPrefString
import app.util.getString
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardManager
import flipboard.util.CrashReporter

object Experiments {
    private var fleaExperiments: String? = null
    private var serverExperiments: String? = null
    private var clientGroups: StringBuilder = StringBuilder()

    @JvmStatic
    val experimentIds: String get() {
        val clientGroupsFromPref = FlipboardManager.instance.sharedPreferences.getString("experiments_from_client", null)
        val firebaseExperiments = FirebaseRemoteConfig.getInstance().run {
            getKeysByPrefix("flab_experiment_").map { getString(it) }
        }
        // Sources are joined in this order, and null or blank ones are dropped so no empty
        // segments appear. For example, client "a_1", server null, flea "b_2" and an empty builder
        // give "a_1,b_2", followed by any Firebase values.
        return sequenceOf(clientGroupsFromPref, serverExperiments, fleaGroups, clientGroups.toString())
                .plus(firebaseExperiments)
                .filter { !it.isNullOrBlank() }
                .joinToString(",")
    }

    /**
     * When experimentIds is empty, split returns a list holding one empty string, not an empty
     * list.
     */
    @JvmStatic
    val experimentList: List<String> get() = experimentIds.split(",")

    /**
     * Flea groups stay cached while flea is off; they are only hidden from experimentIds.
     */
    private val fleaGroups: String? get() = fleaExperiments?.takeIf { FlipboardManager.instance.appPrefs.isFleaEnabled }

    @Synchronized
    private fun storeServerGroups(experiments: Map<String, Any?>) {
        val groups = StringBuilder()
        clientGroups = StringBuilder()
        // Each value is read as a nested map. Entries with a missing or blank group, or with
        // client_test true, are skipped. For example, {"x":{"group":"2"}} gives "x_2".
        for (experimentId in experiments.keys) {
            val experiment = getMap(experiments, experimentId)
            val clientTest = getBoolean(experiment, "client_test", false)
            val group = getString(experiment, "group", null)
            if (!group.isNullOrBlank()) {
                if (!clientTest) {
                    if (groups.isNotEmpty()) {
                        groups.append(",")
                    }
                    groups.append(experimentId).append("_").append(group)
                }
            }
        }
        // An empty result is stored as null, so experimentIds filters it out.
        serverExperiments = if (groups.isEmpty()) null else groups.toString()
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any?>?) {
        // A null map does nothing, so the stored JSON and the cached groups stay as they were.
        experiments?.let {
            FlipboardManager.instance.sharedPreferences.edit {
                putString("experiments_from_server", JsonParser.toJson(it))
            }
            storeServerGroups(it)
        }
    }

    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:$experimentId or group id:$groupId is null or empty")
        }
        // Only preferences are written here; experimentIds reads them again on every access.
        val clientExperiments = "${experimentId}_$groupId"
        val experimentsFromPref = getPrefString(FlipboardManager.instance.sharedPreferences, "experiments_from_client")
        val experiments = if (!experimentsFromPref.isNullOrBlank()) {
            // With "a_1" stored, adding experiment b and group 2 stores "a_1,b_2". If the pair's
            // string already appears, the value stays the same.
            if (!experimentsFromPref.contains(clientExperiments)) "$experimentsFromPref,$clientExperiments" else experimentsFromPref
        } else clientExperiments
        FlipboardManager.instance.sharedPreferences.edit {
            putString("experiments_from_client", experiments)
        }
    }

    class ServerExperimentsType : TypeToken<Map<String, Any?>>()

    /**
     * If stored JSON parses to null, a non-fatal report carrying the raw JSON is recorded and the
     * cache is left unchanged.
     */
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        sharedPrefs.getString("experiments_from_server", null)?.let { json ->
            JsonParser.fromJson<Map<String, Any?>>(json, ServerExperimentsType())?.run {
                storeServerGroups(this)
            } ?: CrashReporter.recordNonFatal(RuntimeException("Experiments was null, but json was not"), json)
        }

        sharedPrefs.getString("experiments_from_flea", null)?.let { json ->
            JsonParser.fromJson<Map<String, Any?>>(json, FleaExperimentsType())?.run {
                storeFleaGroups(this)
            } ?: CrashReporter.recordNonFatal(RuntimeException("Experiments from flea was null, but json was not"), json)
        }
    }

    class FleaExperimentsType : TypeToken<Map<String, Any?>>()

    /**
     * This matches storeServerGroups, but it writes fleaExperiments and does not touch
     * clientGroups.
     */
    @Synchronized
    private fun storeFleaGroups(experiments: Map<String, Any?>) {
        val groups = StringBuilder()
        for (experimentId in experiments.keys) {
            val experiment = getMap(experiments, experimentId)
            val clientTest = getBoolean(experiment, "client_test", false)
            val group = getString(experiment, "group", null)
            if (!group.isNullOrBlank()) {
                if (!clientTest) {
                    if (groups.isNotEmpty()) {
                        groups.append(",")
                    }
                    groups.append(experimentId).append("_").append(group)
                }
            }
        }
        fleaExperiments = if (groups.isEmpty()) null else groups.toString()
    }
}
