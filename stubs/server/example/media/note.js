/* the quick note library script: the example note needs nothing from it */
