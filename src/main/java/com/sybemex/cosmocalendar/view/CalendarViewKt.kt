package com.sybemex.cosmocalendar.view
