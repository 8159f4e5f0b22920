Stand-in home server file (a short text in place of a film).
