# create =
CREATE TABLE person (rut INT PRIMARY KEY, name VARCHAR(50))
# insert (1)=
INSERT INTO person (rut, name) VALUES (?, ?)
# all =
SELECT rut, name FROM person ORDER BY rut
# find =
SELECT rut, name FROM person WHERE rut = ?
