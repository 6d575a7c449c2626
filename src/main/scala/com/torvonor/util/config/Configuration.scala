/*
 * Holds named settings in a mutable map and notifies registered listeners when a setter changes a
 * value. Default values are not stored: an empty or null string, a null enum, false, 0 or 0f
 * removes the key, and the getters return those defaults for missing keys. A setter changes
 * nothing and fires nothing when the current value already equals the new one.
 */
package com.torvonor.util.config

import com.torvonor.util.ErrorUtil

import scala.collection.mutable

final class Configuration {
    private val properties = mutable.HashMap[String, Any]()
    private val listeners = mutable.ListBuffer[PropertyChangeListener]()

    def getString(p: String): String = properties.getOrElse(p, "").asInstanceOf[String]

    def setString(p: String, v: String): Unit = if (getString(p) != v) {
        if (v == null || v.isEmpty) properties.remove(p) else properties(p) = v
        fireProperyChange(p, v)
    }

    def getEnum[E](p: String, values: Set[E], defaultValue: E = null.asInstanceOf[E]): E = {
        val v: Any = properties.getOrElse(p, null)
        values.find(_.toString == v).getOrElse(defaultValue)
    }

    /**
     * Values are compared as text, so a value whose toString equals the stored string causes no
     * change and no event.
     */
    def setEnum[E](p: String, v: E): Unit = if (getString(p) != (if (v == null) "" else v.toString)) {
        if (v == null) properties.remove(p) else properties(p) = v.toString
        fireProperyChange(p, v)
    }

    /**
     * Presence alone means true, because setBool(p, false) removes the key, so any value stored
     * under p reads as true, even a string.
     */
    def getBool(p: String): Boolean = properties.contains(p)

    def setBool(p: String, v: Boolean): Unit = if (getBool(p) != v) {
        if (!v) properties.remove(p) else properties(p) = v
        fireProperyChange(p, v)
    }

    def getInt(p: String): Int = properties.getOrElse(p, 0).asInstanceOf[Int]

    def setInt(p: String, v: Int): Unit = if (getInt(p) != v) {
        if (v == 0) properties.remove(p) else properties(p) = v
        fireProperyChange(p, v)
    }

    def getFloat(p: String): Float = properties.getOrElse(p, 0f).asInstanceOf[Float]

    def setFloat(p: String, v: Float): Unit = if (getFloat(p) != v) {
        if (v == 0) properties.remove(p) else properties(p) = v
        fireProperyChange(p, v)
    }

    def addPropertyChange(listener: PropertyChangeListener): Unit = {
        listeners += listener
        // A new listener is handed the whole configuration right away, before any change events
        // reach it.
        listener.onConfigurationLoad(this)
    }

    private def fireProperyChange(property: String, value: Any): Unit = {
        listeners.foreach(listener => ErrorUtil.errorCatch(listener.onPropertyChanged(property, value)))
    }
}

trait PropertyChangeListener {
    def onConfigurationLoad(config: Configuration): Unit

    def onPropertyChanged(property: String, value: Any): Unit
}
