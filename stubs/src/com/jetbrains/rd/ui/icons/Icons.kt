// Stand-in for the IDE host: conversion of Swing icons to the protocol icon model
package com.jetbrains.rd.ui.icons

import com.jetbrains.ide.model.uiautomation.IconModel
import javax.swing.Icon

fun Icon.toModel(): IconModel = IconModel(this)
