package com.melrorel.campusshield.main
