Text before the first header is not a query.
# zero =
SELECT '//0' // quotes keep their slashes
# one =
SELECT 1
# one (2)=
SELECT 2
# two (2) =
SELECT 3
# _hidden =
SELECT 4
