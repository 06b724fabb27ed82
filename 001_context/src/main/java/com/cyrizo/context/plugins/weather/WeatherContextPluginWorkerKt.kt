@file:JvmName("WeatherContextPluginWorkerKt")

package com.cyrizo.context.plugins.weather

const val TAG = "PluginWeather"
