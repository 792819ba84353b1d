-- table des logs horodatés par HoroLogger
CREATE TABLE logs
(
	id serial PRIMARY KEY,
	date timestamp,
	module text,
	issuer text,
	user_id integer,
	message text,
	visibility text,
	severity integer,
	timestamp text
);
