/*
 * Displays the static activity_info layout and holds no state or input handling of its own.
 */
package tj.yoqubjon.sarguzashti_p

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** Shows a short text about the app. */
class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
    }
}
