/*
 * Gives case-class parameter holders a reflective toString, using the TypeTag bound for T to find
 * and read their fields at runtime.
 */
package com.valdarex.tempo.mine.base.config

import scala.reflect.runtime.{universe => ru}

abstract class AbstractParams[T: ru.TypeTag] {

  private def tag: ru.TypeTag[T] = ru.typeTag[T]

  // Lists every case accessor of the concrete params class with its current value
  override def toString(): String = {
    val tpe = tag.tpe
    // declarations covers only members T itself declares, so inherited accessors are not printed.
    val allAccessors = tpe.declarations.collect {
      case m: ru.MethodSymbol if m.isCaseAccessor => m
    }
    val mirror = ru.runtimeMirror(getClass.getClassLoader)
    val instanceMirror = mirror.reflect(this)
    allAccessors.map { f =>
      val paramName = f.name.toString
      val fieldMirror = instanceMirror.reflectField(f)
      val paramValue = fieldMirror.get
      s"  $paramName:\t$paramValue"
    }.mkString("{\n", ",\n", "\n}")
  }
}
