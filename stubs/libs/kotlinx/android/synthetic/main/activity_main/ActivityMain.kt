// Stand-in for the view accessors Kotlin Android Extensions generated from res/layout/activity_main.xml
// (Activity receiver: ids looked up with findViewById, typed as the layout declares them).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.proj.eden.R

/**
 * Each access calls findViewById again, unlike Kotlin Android Extensions, which keeps views it has
 * found in a cache held per Activity.
 */
val Activity.cancel: MaterialButton get() = findViewById(R.id.cancel)
val Activity.delete: MaterialButton get() = findViewById(R.id.delete)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.edit: MaterialButton get() = findViewById(R.id.edit)
val Activity.go_online_text: TextView get() = findViewById(R.id.go_online_text)
val Activity.my_toolbar: Toolbar get() = findViewById(R.id.my_toolbar)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)
val Activity.notify_back: MaterialButton get() = findViewById(R.id.notify_back)
val Activity.notifybutton: MaterialButton get() = findViewById(R.id.notifybutton)
val Activity.onlinebutton: MaterialButton get() = findViewById(R.id.onlinebutton)
