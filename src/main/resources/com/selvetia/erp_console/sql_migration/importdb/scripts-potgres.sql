create index firme_denumire on total.firme (denumire);
