// androidx.core's ShortcutManagerCompat/ShortcutInfoCompat code that ProfileMenuHandler.kt copied inline for "添加到主屏幕",
// replaced there by the ShortcutManagerCompat call it stands for; kept out of the build.
package app.chat2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.PersistableBundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import app.api33.ShortcutApi33
import app.chat.CoroutineLauncher
import app.intent.ChatIntents
import app.longlived.LongLivedApi
import app.pin.PinRequestApi
import app.shortcut.ShortcutBuilder
import app.shortcutapi.ShortcutInfoApi
import app.util.Logger
import com.cysara.xiuliao.ProfileActivity

/**
 * Asks the launcher to pin a home-screen shortcut that opens this room's chat. From API 26 it uses
 * ShortcutManager's pin request, and below that the legacy install broadcast. An unsupported
 * launcher gets only a toast. The final toast shows only if no check above throws.
 */
private fun pinShortcut(activity: ProfileActivity) {
                if (!Logger.isPinShortcutSupported(activity)) Toast.makeText(activity, "当前桌面不支持添加快捷方式", 0).show()
                else {
                    val name: String = activity.profileName.text.toString()
                    // The id depends only on roomId's hashCode, so pinning the same room again
                    // gives the same id. For example, a hash of -42 gives "chat_-42".
                    val shortcutId: String = "chat_" + Integer.toString(activity.roomId.hashCode())
                    val builder = ShortcutBuilder()
                    builder.context = activity
                    builder.id = shortcutId
                    // The short label is cut to 20 characters, while the long label carries the
                    // full name.
                    builder.shortLabel = name.take(20)
                    builder.longLabel = "与 $name 聊天"

                    // Resource icon for the shortcut
                    val resources: Resources? = activity.resources
                    val packageName: String = activity.packageName
                    // This builds a resource-type icon: mInt1 holds the resource id and mString1
                    // the package. mObj1 holds the full resource name when Resources is available,
                    // and the package name otherwise. A missing resource name becomes an
                    // IllegalArgumentException.
                    val compat = IconCompat(2)
                    compat.mInt1 = 2131755010
                    if (resources != null) {
                        try {
                            compat.mObj1 = resources.getResourceName(2131755010)
                        } catch (e: Resources.NotFoundException) {
                            throw IllegalArgumentException("Icon resource cannot be found")
                        }
                    } else {
                        compat.mObj1 = packageName
                    }
                    compat.mString1 = packageName
                    builder.icon = compat

                    // Shortcut intents need an action, so the chat intent gets ACTION_VIEW.
                    builder.intents = arrayOf(ChatIntents.newIntent(activity, activity.roomId, name, 0, null).setAction("android.intent.action.VIEW"))
                    // These checks throw before any platform call. An empty profile name yields an
                    // empty short label and ends here.
                    if (TextUtils.isEmpty(builder.shortLabel as String?)) {
                        throw IllegalArgumentException("Shortcut must have a non-empty label")
                    }
                    val intents = builder.intents as Array<Intent>?
                    if (intents == null || intents.isEmpty()) {
                        throw IllegalArgumentException("Shortcut must have an intent")
                    }

                    val sdk = Build.VERSION.SDK_INT
                    // The platform ShortcutInfo is built from the id, short label and intents. The
                    // icon is converted with toIcon using the builder's context.
                    if (sdk >= 26) {
                        val shortcutManager = activity.getSystemService(ShortcutManager::class.java)
                        ShortcutInfoApi.prepare()
                        val infoBuilder = ShortcutInfoApi.newBuilder(builder.context as Context, builder.id as String)
                            .setShortLabel(builder.shortLabel as String).setIntents(builder.intents as Array<Intent>)
                        val icon = builder.icon as IconCompat?
                        if (icon != null) {
                            ShortcutInfoApi.setIcon(infoBuilder, icon.toIcon(builder.context as Context))
                        }
                        // The long label is set only when non-empty; built as "与 $name 聊天", it
                        // always is here.
                        if (!TextUtils.isEmpty(builder.longLabel as String?)) {
                            ShortcutInfoApi.setLongLabel(infoBuilder, builder.longLabel as String)
                        }
                        if (!TextUtils.isEmpty(null)) {
                            ShortcutInfoApi.applyOptionalText(infoBuilder)
                        }
                        ShortcutInfoApi.applyDefaults(infoBuilder)
                        // Extras are copied onto the platform builder only when the shortcut
                        // builder already holds a bundle.
                        val bundle = builder.extras as PersistableBundle?
                        if (bundle != null) {
                            ShortcutInfoApi.setExtras(infoBuilder, bundle)
                        }
                        // From API 29 the long-lived flag goes onto the builder. Below that, it is
                        // written as extraLongLived=false into extras, creating the bundle if
                        // needed, and the extras are set again so the flag is included.
                        if (sdk >= 29) {
                            LongLivedApi.setNotLongLived(infoBuilder)
                        } else {
                            // Older platforms keep the long-lived flag in the extras
                            if (builder.extras as PersistableBundle? == null) {
                                builder.extras = PersistableBundle()
                            }
                            (builder.extras as PersistableBundle).putBoolean("extraLongLived", false)
                            ShortcutInfoApi.setExtras(infoBuilder, builder.extras as PersistableBundle)
                        }
                        // API 33 and above get one more builder step before the pin request is
                        // built.
                        if (sdk >= 33) {
                            ShortcutApi33.apply(infoBuilder)
                        }
                        // The pin request only asks the launcher, and the result is not awaited;
                        // the toast below shows either way.
                        PinRequestApi.requestPin(shortcutManager, infoBuilder.build())
                    } else if (Logger.isPinShortcutSupported(activity)) {
                        // Legacy launchers: install the shortcut through a broadcast
                        val i = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                        // The legacy broadcast carries only the last intent of the array (here the
                        // only one) and the short label as its name.
                        val allIntents = builder.intents as Array<Intent>
                        i.putExtra("android.intent.extra.shortcut.INTENT", allIntents[allIntents.size - 1])
                            .putExtra("android.intent.extra.shortcut.NAME", (builder.shortLabel as String).toString())
                        val icon = builder.icon as IconCompat?
                        if (icon != null) {
                            val context = builder.context as Context
                            // A resource icon's id is re-resolved from its stored name, read as
                            // "package:type/entry". For example, "p:mipmap/ic" gives package p,
                            // type mipmap and entry ic.
                            if (icon.mType == 2) {
                                val obj = icon.mObj1
                                if (obj != null) {
                                    val resName = obj as String
                                    if (resName.contains(":")) {
                                        val path = resName.split(":")[1]
                                        val resType = path.split("/")[0]
                                        val entry = path.split("/")[1]
                                        val resPackageName = resName.split(":")[0]
                                        // This one fixed entry name is only logged, and the stored
                                        // id is kept.
                                        if ("0_resource_name_obfuscated" == entry) {
                                            Log.i("IconCompat", "Found obfuscated resource, not trying to update resource id for it")
                                        } else {
                                            val resPackage = icon.resPackage
                                            val system: Resources?
                                            if ("android" == resPackage) {
                                                system = Resources.getSystem()
                                            } else {
                                                val packageManager = context.packageManager
                                                system = try {
                                                    val applicationInfo = packageManager.getApplicationInfo(resPackage, 8192)
                                                    if (applicationInfo != null) packageManager.getResourcesForApplication(applicationInfo) else null
                                                } catch (e: PackageManager.NameNotFoundException) {
                                                    Log.e("IconCompat", "Unable to find pkg=" + resPackage + " for icon", e)
                                                    null
                                                }
                                            }
                                            val identifier = system!!.getIdentifier(entry, resType, resPackageName)
                                            // When the looked-up id differs from the stored one,
                                            // the stored id is replaced so the icon extra below
                                            // uses the current id.
                                            if (icon.mInt1 != identifier) {
                                                Log.i("IconCompat", "Id has changed for " + resPackage + " " + resName)
                                                icon.mInt1 = identifier
                                            }
                                        }
                                    }
                                }
                            }
                            // The icon type decides the extra. Type 1 puts the bitmap as is. Type
                            // 2 sends a ShortcutIconResource built from the package context. Type
                            // 5 converts the adaptive bitmap to a legacy one. Any other type
                            // throws. The icon built above is always type 2.
                            val iconType = icon.mType
                            val bitmap: Bitmap
                            if (iconType != 1) {
                                if (iconType == 2) {
                                    try {
                                        i.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                                            Intent.ShortcutIconResource.fromContext(context.createPackageContext(icon.resPackage, 0), icon.mInt1))
                                    } catch (e: PackageManager.NameNotFoundException) {
                                        // If the icon's package can't be opened, the shortcut
                                        // request fails with an IllegalArgumentException.
                                        throw IllegalArgumentException("Can't find package " + icon.mObj1, e)
                                    }
                                } else {
                                    if (iconType != 5) {
                                        throw IllegalArgumentException("Icon type not supported for intent shortcuts")
                                    }
                                    bitmap = IconCompat.createLegacyIconFromAdaptiveIcon(icon.mObj1 as Bitmap, true)
                                    i.putExtra("android.intent.extra.shortcut.ICON", bitmap)
                                }
                            } else {
                                bitmap = icon.mObj1 as Bitmap
                                i.putExtra("android.intent.extra.shortcut.ICON", bitmap)
                            }
                        }
                        // The broadcast is sent without checking whether a launcher handles it.
                        activity.sendBroadcast(i)
                    }
                    // The toast reports only that the shortcut was requested, not that it was
                    // added.
                    Toast.makeText(activity, "已请求添加到主屏幕", 0).show()
                }
}
