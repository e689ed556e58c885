package com.garvovik.letsgo.car.driver.network
