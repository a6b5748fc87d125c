echo "N=$(wc -l < ssh-data.txt)" > out.env
sort -r ssh-data.txt > ssh-sorted.txt
