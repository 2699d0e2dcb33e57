package com.sybemex.cosmocalendar.selection
