package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.json.JsonParser
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The services the user can sign in to, from the server's services.json (the ones AccountsFragment offers under
 * "Add account"); a row starts that service's sign-in. (AccountsFragment itself is not in the build yet.)
 */
class ConnectSocialActivity : FlipboardActivity() {

    override fun getScreenName(): String = "connect_social"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val services = mutableListOf<ConfigService>()
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val listView = ListView(this)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, ServiceLoginActivity::class.java)
                .putExtra("service", services[position].id)
                .putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane"))
        }
        setContentView(listView)
        FlipboardManager.instance.flapNetwork.fetchStaticFile("services.json", null, null)
            .subscribeOn(Schedulers.io())
            .map { JsonParser.fromJson(it.body()?.string(), ConfigServices::class.java)?.services.orEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ all ->
                val signIn = all.filter { it.showSignIn && it.id !in setOf("flipboard", "googleplus", "facebook") }
                services.addAll(signIn)
                adapter.addAll(signIn.map { it.name ?: it.id.orEmpty() })
            }, { dialogHelper.showError(it.message ?: it.toString()) })
    }
}
