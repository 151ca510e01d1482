/*
 * Kotlin extensions for reading text fields and for adding or replacing fragments in an activity.
 * Both fragment helpers go through inTransaction.
 */
package com.proj.eden

import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.textfield.TextInputEditText

fun TextInputEditText.string(): String {
    return this.text.toString()
}

/**
 * True only when at least one non-whitespace character is present. For example, "  " gives false
 * and " a" gives true.
 */
fun TextInputEditText.isNotEmpty(): Boolean = this.text != null && this.text!!.isNotEmpty() && !this.text.isNullOrBlank()

fun EditText.string(): String {
    return this.text.toString()
}

fun EditText.isNotEmpty(): Boolean = this.text != null && this.text!!.isNotEmpty() && !this.text.isNullOrBlank()

fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int) {
    supportFragmentManager.inTransaction {
        add(frameId, fragment)
    }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {
    supportFragmentManager.inTransaction {
        replace(frameId, fragment)
    }
}

/**
 * Every transaction goes on the back stack, so Back undoes each add or replace.
 * commitAllowingStateLoss commits even after state was saved, in which case the change is not kept
 * on restore.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().addToBackStack(null)
        .commitAllowingStateLoss()
}
