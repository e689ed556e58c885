package com.garvovik.letsgo.car.driver.ui.login
