package com.sybemex.cosmocalendar.utils
