awk "BEGIN { print \"Y=\" $X * $X }" > old.env
