create table total.firme (
	id integer not null primary key,
	denumire varchar(100)
);
