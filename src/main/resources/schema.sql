-- Tables of the test database that JDBCAdapter reads and writes.
-- Load with: mariadb -u test -ptest test < src/main/resources/schema.sql

-- The rider's site pid and the two site cookies that Wielertoerist sends.
CREATE TABLE IF NOT EXISTS wt_user (
	name VARCHAR(100) NOT NULL,
	wt_pid INT NOT NULL,
	cookie_wt VARCHAR(255),
	wielertoerist_data VARCHAR(255)
);

-- The local training log. training_type holds the site's number of the training type.
CREATE TABLE IF NOT EXISTS cyclinglog (
	tid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	date DATE NOT NULL,
	bike_type VARCHAR(50),
	training_type DOUBLE NOT NULL,
	time TIME NOT NULL,
	distance DOUBLE NOT NULL,
	heart_rate INT,
	elevation INT,
	feeling VARCHAR(10),
	comment VARCHAR(255)
);

-- Which local training (tid) stands on the site under which id (wt_tid), for which rider.
CREATE TABLE IF NOT EXISTS wt_traininglog (
	wt_tid INT NOT NULL,
	tid INT NOT NULL,
	wt_pid INT NOT NULL,
	date DATE,
	training_type INT,
	time TIME,
	distance DOUBLE,
	heart_rate INT,
	comment VARCHAR(255)
);
